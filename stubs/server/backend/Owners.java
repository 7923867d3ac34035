package backend;

import static backend.BackEnd.*;

import java.util.Map;

/** Home owners: getprojectslist1 (the company's projects) and addowner. */
class Owners {
	static void register() {
		page("app/getprojectslist1.php", f -> result(rows("SELECT id, pname FROM project WHERE company_id = ? ORDER BY id",
				f.get("company_id"))));
		page("app/addowner.php", f -> {
			Map<String, Object> o = row("SELECT p.pname FROM owner o JOIN project p ON p.id = o.project_id"
					+ " WHERE o.userphone = ?", f.get("userphone"));
			if (o != null)
				return json(obj("success", "0", "msg", "该手机号码已是" + o.get("pname") + "的业主"));
			update("INSERT INTO owner (project_id, username, userphone, notes, jointime) VALUES (?, ?, ?, ?, ?)",
					f.get("pid"), f.get("username"), f.get("userphone"), f.getOrDefault("notes", ""), now());
			return json(obj("success", "1", "msg", "业主添加成功"));
		});
	}
}
