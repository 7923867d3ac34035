package backend;

import static backend.BackEnd.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Supplies requisitions: addosorder, getoslist, getmaterialslist, getrslist, getrsdetail,
 * updatersorder, updatersordernum. Type 1 office supplies, 2 materials; status 0 pending,
 * 1 released, 2 refused, -1 in a request means all.
 */
class Supplies {
	static final String COLUMNS = "id, type, itemname, itemnumber, unit, staff_name, jointime, status";
	static final String ORDER = "jointime DESC, id DESC";

	static void register() {
		page("app/addosorder.php", f -> {
			update("INSERT INTO rsorder (type, staff_id, staff_name, dept_id, dept_name, itemname, itemnumber, unit, uses,"
					+ " company_id, status, jointime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?)",
					Integer.valueOf(f.get("type")), Integer.valueOf(f.get("staff_id")), f.get("staff_name"),
					Integer.valueOf(f.get("dept_id")), f.get("dept_name"), f.get("itemname"), f.get("itemnumber"),
					f.get("unit"), f.get("uses"), Integer.valueOf(f.get("company_id")), now());
			return "1";
		});
		page("app/getoslist.php", f -> typeList(1, f));
		page("app/getmaterialslist.php", f -> typeList(2, f));
		page("app/getrslist.php", f -> {
			List<Object> args = new ArrayList<Object>();
			args.add(Integer.valueOf(f.get("company_id")));
			args.add(Integer.valueOf(f.get("staff_id")));
			return list(COLUMNS, "FROM rsorder WHERE company_id = ? AND staff_id = ?" + status(f, args), ORDER,
					f.get("page"), args.toArray());
		});
		page("app/getrsdetail.php", f -> {
			Map<String, Object> r = row("SELECT type, staff_name, dept_name, itemname, itemnumber, unit, uses, jointime,"
					+ " status, admin_name, releasetime, info FROM rsorder WHERE id = ?", Integer.valueOf(f.get("id")));
			return r == null ? "" : json(r);
		});
		page("app/updatersorder.php", f -> {
			int n = update("UPDATE rsorder SET status = ?, admin_id = ?, admin_name = ?, info = ?, releasetime = ?"
					+ " WHERE id = ? AND status = 0", Integer.valueOf(f.get("status")), Integer.valueOf(f.get("staff_id")),
					f.get("staff_name"), f.get("info"), now(), Integer.valueOf(f.get("id")));
			return n > 0 ? "1" : "0";
		});
		page("app/updatersordernum.php", f -> {
			int n = update("UPDATE rsorder SET info = ? WHERE id = ?", f.get("info"), Integer.valueOf(f.get("id")));
			return n > 0 ? "1" : "0";
		});
	}

	/** The company's orders of one type, newest first, in the asked status. */
	private static String typeList(int type, Map<String, String> f) throws Exception {
		List<Object> args = new ArrayList<Object>();
		args.add(type);
		args.add(Integer.valueOf(f.get("company_id")));
		return list(COLUMNS, "FROM rsorder WHERE type = ? AND company_id = ?" + status(f, args), ORDER, f.get("page"),
				args.toArray());
	}

	/** The status condition: none for -1 (all), else that status as a parameter. */
	private static String status(Map<String, String> f, List<Object> args) {
		int s = Integer.parseInt(f.get("status"));
		if (s == -1)
			return "";
		args.add(s);
		return " AND status = ?";
	}
}
