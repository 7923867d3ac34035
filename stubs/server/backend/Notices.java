package backend;

import static backend.BackEnd.*;

import java.util.Map;

/** A staff's notices inbox: getnoticelist, updatenoticeflag, delnotice, getnotice, getnoticecontent. */
class Notices {
	static void register() {
		page("app/getnoticelist.php", f -> list("r.oid, n.id, r.flag, n.notice_title, n.send_time",
				"FROM notice_staff r JOIN notice n ON n.id = r.notice_id"
						+ " WHERE r.staff_id = ? AND n.company_id = ? AND r.deleted = 0",
				"n.send_time DESC, r.oid DESC", f.get("page"), f.get("id"), f.get("company_id")));
		page("app/updatenoticeflag.php", f -> json(obj("success",
				update("UPDATE notice_staff SET flag = 1 WHERE oid = ?", f.get("oid")) > 0 ? "1" : "0")));
		page("app/delnotice.php", f -> json(obj("success",
				update("UPDATE notice_staff SET deleted = 1 WHERE oid = ?", f.get("oid")) > 0 ? "1" : "0")));
		page("app/getnotice.php", f -> {
			Map<String, Object> n = row("SELECT n.notice_title, n.send_time, c.company_name, n.notice_content"
					+ " FROM notice n JOIN company c ON c.id = n.company_id WHERE n.id = ?", f.get("notice_id"));
			return n == null ? "" : json(n);
		});
		page("app/getnoticecontent.php", f -> News.html(row("SELECT notice_title, notice_content FROM notice"
				+ " WHERE id = ?", f.get("id")), "notice_title", "notice_content"));
	}
}
