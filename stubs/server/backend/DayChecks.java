package backend;

import static backend.BackEnd.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

/**
 * Daily checks: getdaychecklist.php, getdaycheckprolist.php, getdaycheckvallist.php, getdaycheck.php,
 * updatedaycheck.php, adddaycheck.php, getstafflist.php; pictures under www/daycheckImg/.
 */
class DayChecks {
	static final String COLUMNS = "d.id, d.area, u.staff_name AS \"user\", d.create_time, d.status,"
			+ " r.staff_name AS rectify_user, d.rectify_time";
	static final String FROM = " FROM daycheck d LEFT JOIN staff u ON u.id = d.staff_id"
			+ " LEFT JOIN staff r ON r.id = d.rectify_id WHERE d.company_id = ?";
	static final String STATUS = " AND (? OR d.status IN (?, ?))";
	static final String ORDER = "d.id DESC"; // ids follow creation: newest first

	static void register() {
		page("app/getdaychecklist.php", f -> list(COLUMNS, FROM + STATUS, ORDER, f.get("page"),
				args(f.get("type"), f.get("company_id"))));
		page("app/getdaycheckprolist.php", f -> list(COLUMNS, FROM + " AND d.rectify_id = ?" + STATUS, ORDER,
				f.get("page"), args(f.get("type"), f.get("company_id"), f.get("staff_id"))));
		page("app/getdaycheckvallist.php", f -> list(COLUMNS, FROM + " AND d.staff_id = ?" + STATUS, ORDER,
				f.get("page"), args(f.get("type"), f.get("company_id"), f.get("staff_id"))));
		page("app/getdaycheck.php", f -> {
			Map<String, Object> c = row("SELECT d.area, d.info, d.create_time, u.staff_name AS \"user\","
					+ " r.staff_name AS rectify_user, d.img, d.receive_time, d.measure, d.rectify_time,"
					+ " d.notes, d.complete_time, d.status FROM daycheck d LEFT JOIN staff u ON u.id = d.staff_id"
					+ " LEFT JOIN staff r ON r.id = d.rectify_id WHERE d.id = ?", f.get("id"));
			return c == null ? "" : json(c);
		});
		page("app/updatedaycheck.php", f -> {
			int n;
			switch (f.getOrDefault("type", "")) {
			case "0":
				update("UPDATE daycheck SET receive_time = ? WHERE id = ? AND receive_time = ''", now(), f.get("id"));
				n = row("SELECT id FROM daycheck WHERE id = ?", f.get("id")) == null ? 0 : 1;
				break;
			case "1":
				n = update("UPDATE daycheck SET measure = ?, rectify_time = ?, status = 2 WHERE id = ?",
						f.getOrDefault("measure", ""), now(), f.get("id"));
				break;
			case "2":
				n = update("UPDATE daycheck SET status = ?, notes = ?, complete_time = ? WHERE id = ?",
						Integer.parseInt(f.get("status")), f.getOrDefault("notes", ""), now(), f.get("id"));
				break;
			default:
				n = 0;
			}
			return json(obj("success", n > 0 ? "1" : "0"));
		});
		page("app/adddaycheck.php", f -> {
			update("INSERT INTO daycheck (company_id, area, info, staff_id, rectify_id, create_time, status)"
					+ " VALUES (?, ?, ?, ?, ?, ?, 1)", f.get("company_id"), f.get("area"), f.get("info"),
					f.get("staff_id"), f.get("rectify_id"), now());
			Object id = row("SELECT MAX(id) AS id FROM daycheck").get("id");
			String img = f.getOrDefault("img", "");
			if (!img.isEmpty()) {
				byte[] bytes = Base64.getMimeDecoder().decode(img);
				String name = "new_" + id + (bytes.length > 0 && bytes[0] == (byte) 0xFF ? ".jpg" : ".png");
				Files.write(Paths.get(ROOT + "www/daycheckImg/" + name), bytes);
				update("UPDATE daycheck SET img = ? WHERE id = ?", name, id);
			}
			return json(obj("success", "1", "msg", "日检单提交成功"));
		});
		page("app/getstafflist.php", f -> result(rows("SELECT id, staff_name FROM staff WHERE company_id = ? ORDER BY id",
				f.get("company_id"))));
	}

	/**
	 * The given values followed by those of STATUS for a list's type: "" all, 1-4 that status,
	 * 5 to verify or failed, 6 to rectify or failed.
	 */
	static Object[] args(String type, Object... values) {
		int a = 0, b = 0;
		if ("5".equals(type)) {
			a = 2;
			b = 4;
		} else if ("6".equals(type)) {
			a = 1;
			b = 4;
		} else if (type != null && type.matches("[1-4]")) {
			a = b = Integer.parseInt(type);
		}
		Object[] all = Arrays.copyOf(values, values.length + 3);
		all[values.length] = a == 0;
		all[values.length + 1] = a;
		all[values.length + 2] = b;
		return all;
	}
}
