package backend;

import static backend.BackEnd.*;

import java.util.Map;

/** Complaints: gettousulistquery1.php, gettousulistquery.php, gettousufo.php, addtousuproinfo.php. */
class Complaints {
	private static final String ROW = "id, complaint_number, complaint_obj, complaint_time,"
			+ " CASE status WHEN 0 THEN '待处理' WHEN 1 THEN '已处理' ELSE '已回访' END AS status";
	private static final String ORDER = "complaint_time DESC, id DESC";

	static void register() {
		// the staff's own complaints of a project; status 9 means all
		page("app/gettousulistquery1.php", f -> {
			int status = Integer.parseInt(f.get("status"));
			return list(ROW, "FROM complaint WHERE pid = ? AND staff_id = ? AND company_id = ? AND (? = 9 OR status = ?)",
					ORDER, f.get("page"), f.get("pid"), f.get("id"), f.get("company_id"), status, status);
		});
		// every complaint of a project
		page("app/gettousulistquery.php", f -> {
			int status = Integer.parseInt(f.get("status"));
			return list(ROW, "FROM complaint WHERE pid = ? AND company_id = ? AND (? = 9 OR status = ?)",
					ORDER, f.get("page"), f.get("pid"), f.get("company_id"), status, status);
		});
		page("app/gettousufo.php", f -> info(f.get("id")));
		page("app/addtousuproinfo.php", f -> {
			update("UPDATE complaint SET status = 1, processing_results = ?, processing_date = ? WHERE id = ?",
					f.get("finfo"), now(), f.get("id"));
			return info(f.get("id"));
		});
	}

	/** The complaint, flat, with the handling staff's name; "" when there is none. */
	private static String info(String id) throws Exception {
		Map<String, Object> c = row("SELECT c.status, c.complaint_number, c.complaint_obj, c.complaint_time,"
				+ " c.complaint_type, c.reception_people, c.complaint_info, COALESCE(s.staff_name, '') AS staff_name,"
				+ " c.processing_date, c.processing_results, c.visit_people, c.visit_time, c.visit_results, c.visit_type"
				+ " FROM complaint c LEFT JOIN staff s ON s.id = c.staff_id WHERE c.id = ?", id);
		return c == null ? "" : json(c);
	}
}
