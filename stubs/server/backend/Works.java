package backend;

import static backend.BackEnd.*;

import java.util.Map;

/** Work orders: projects, my / all / finished orders, accepting, pausing, finishing, validating. */
class Works {
	private static final String ORDER = "SELECT w.status, w.repair_number, w.order_type, w.urgency_level, w.repair_date,"
			+ " w.representative, w.dispatching_personnel, w.repair_unit, w.repair_info, w.owner_name, w.owner_phone,"
			+ " w.repair_personnel, w.repair_type, w.appointed_time, w.notes, s.staff_name, w.dispatching_date,"
			+ " w.processing_date, w.completed_date, w.processing_pinions, w.real_amt, w.validate_time,"
			+ " w.validate_personnel, w.validate_type, w.validate_info, w.validate_content, w.validate_result"
			+ " FROM workorder w LEFT JOIN staff s ON s.id = w.staff_id WHERE w.id = ?";
	private static final String ROW = "id, status, repair_number, repair_unit, repair_date, order_type";
	private static final String NEWEST = "repair_date DESC, id DESC";

	static void register() {
		page("app/getprojectslist.php", f -> result(rows("SELECT id, pname FROM project WHERE company_id = ? ORDER BY id",
				f.get("company_id"))));
		page("app/getworklist.php", f -> list(ROW,
				"FROM workorder WHERE pid = ? AND company_id = ? AND staff_id = ? AND status = ?", NEWEST, f.get("page"),
				f.get("pid"), f.get("company_id"), f.get("id"), f.get("status")));
		page("app/getworklistquery.php", f -> list(ROW, "FROM workorder WHERE pid = ? AND company_id = ? AND status = ?",
				NEWEST, f.get("page"), f.get("pid"), f.get("company_id"), f.get("status")));
		page("app/getvalworklist.php", f -> list(ROW, "FROM workorder WHERE pid = ? AND company_id = ? AND status = ?",
				NEWEST, f.get("page"), f.get("pid"), f.get("company_id"), f.get("status")));
		page("app/updateworkflag.php", f -> {
			update("UPDATE workorder SET status = 0, processing_date = ? WHERE id = ? AND status = -1", now(), f.get("id"));
			return json(obj("success", "1"));
		});
		page("app/getworkinfo.php", f -> order(f.get("wid")));
		page("app/pauseworkproinfo.php", f -> {
			update("UPDATE workorder SET status = 4, processing_pinions = ? WHERE id = ?",
					f.get("finfo1") + "<br/>" + f.get("finfo3"), f.get("id"));
			return order(f.get("id"));
		});
		page("app/addworkproinfo.php", f -> {
			update("UPDATE workorder SET status = 1, completed_date = ?, processing_pinions = ?, real_amt = ? WHERE id = ?",
					now(), String.join("<br/>", f.get("finfo1"), f.get("finfo2"), f.get("finfo3"), f.get("finfo4")),
					f.getOrDefault("finfo5", ""), f.get("id"));
			return order(f.get("id"));
		});
		page("app/addvalworkinfo.php", f -> {
			int n = update("UPDATE workorder SET status = 2, validate_type = ?, validate_result = ?, validate_content = ?,"
					+ " validate_info = ?, validate_time = ? WHERE id = ? AND status = 1", f.get("validate_type"),
					f.get("validate_result"), f.getOrDefault("validate_content", ""),
					"1".equals(f.get("validate_result")) ? "合格" : "不合格", now(), f.get("id"));
			return n == 0 ? "" : json(obj("success", "1"));
		});
	}

	/** The order as one flat object, or "" when there is none. */
	private static String order(String id) throws Exception {
		Map<String, Object> o = row(ORDER, id);
		return o == null ? "" : json(o);
	}
}
