package backend;

import static backend.BackEnd.*;

import java.util.Map;

/**
 * Leave requests (status 1 waiting, 3 dept-checked, 4 approved, 5 refused, 6 back from leave):
 * the approval lists, the progress and company lists, the detail, the approval steps, the return
 * from leave and new requests.
 */
class Leave {
	private static final String ROW = "v.id, s.staff_name, v.start_time, v.time_total";
	private static final String FROM = "FROM vacation v JOIN staff s ON s.id = v.staff_id ";
	private static final String OK = json(obj("success", "1"));

	static void register() {
		page("app/getvacationrequestlist.php", f -> list(ROW, FROM + "WHERE v.status = 1 AND v.dept_id = ? AND v.company_id = ?",
				"v.id DESC", f.get("page"), f.get("dept_id"), f.get("company_id")));
		page("app/getvacationrequestlist2.php", f -> list(ROW, FROM + "WHERE v.status = 3 AND v.level = 1 AND v.company_id = ?",
				"v.id DESC", f.get("page"), f.get("company_id")));
		page("app/getvacationrequestlist3.php", f -> list(ROW, FROM + "WHERE v.status = 3 AND v.level = 2 AND v.company_id = ?",
				"v.id DESC", f.get("page"), f.get("company_id")));
		page("app/getvacationrequestlist4.php", f -> {
			String staff = f.getOrDefault("staff_id", "");
			if (staff.isEmpty())
				return list(ROW + ", v.status", FROM + "WHERE v.company_id = ?", "v.id DESC", f.get("page"), f.get("company_id"));
			return list(ROW + ", v.status", FROM + "WHERE v.staff_id = ? AND v.company_id = ?", "v.id DESC", f.get("page"),
					staff, f.get("company_id"));
		});
		page("app/getvacationrequestinfo.php", f -> {
			Map<String, Object> v = row("SELECT s.staff_name, d.deptname AS dept_name, v.leave_type, v.start_time, v.end_time,"
					+ " v.time_total, v.leave_reason, v.check_person, v.check_time, v.approve_person, v.approve_time,"
					+ " v.approve_note, v.backtime, v.status " + FROM + "LEFT JOIN dept d ON d.id = v.dept_id WHERE v.id = ?",
					f.get("id"));
			return v == null ? "" : json(v);
		});
		// first step: agreeing to up to 1 day approves (and names the approver), longer leave goes
		// on to level 1 (general) or 2 (manager); only waiting requests
		page("app/updatevacation.php", f -> {
			String now = now();
			int n = update("UPDATE vacation SET status = ?, level = ?, check_person = ?, check_time = ?, approve_note = ?"
					+ " WHERE id = ? AND status = 1", f.get("status"), f.getOrDefault("level", "0"), f.get("check_person"),
					now, f.get("approve_note"), f.get("id"));
			if (n > 0 && f.get("approve_person") != null)
				update("UPDATE vacation SET approve_person = ?, approve_time = ? WHERE id = ?", f.get("approve_person"), now,
						f.get("id"));
			return n > 0 ? OK : "";
		});
		page("app/updatevacation2.php", f -> update("UPDATE vacation SET status = ?, approve_person = ?, approve_note = ?,"
				+ " approve_time = ? WHERE id = ? AND status = 3", f.get("status"), f.get("approve_person"), f.get("approve_note"),
				now(), f.get("id")) > 0 ? OK : "");
		page("app/backwork.php", f -> update("UPDATE vacation SET status = 6, backtime = ? WHERE id = ? AND status = 4",
				now(), f.get("id")) > 0 ? OK : "");
		page("app/addvacation.php", f -> {
			update("INSERT INTO vacation (staff_id, dept_id, company_id, leave_type, start_time, end_time, time_total,"
					+ " leave_reason, status, level, create_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1, 0, ?)", f.get("staff_id"),
					f.get("dept_id"), f.get("company_id"), f.get("leave_type"), f.get("start_time"), f.get("end_time"),
					f.get("time_total"), f.get("leave_reason"), now());
			return json(obj("success", "1", "msg", "申请已提交"));
		});
	}
}
