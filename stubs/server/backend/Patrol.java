package backend;

import static backend.BackEnd.*;

import java.util.Map;

/** Patrol check-ins: getpatrolpoint.php, addpatrol.php, getpatrolstaticlist.php. */
class Patrol {
	static void register() {
		// the scanned text names the point by its id, within the staff's company
		page("app/getpatrolpoint.php", f -> {
			Map<String, Object> p = row("SELECT pp.id, pp.pi_name, pr.pname, pp.position"
					+ " FROM patrol_point pp JOIN project pr ON pr.id = pp.project_id"
					+ " WHERE CAST(pp.id AS VARCHAR) = ? AND CAST(pp.company_id AS VARCHAR) = ?",
					f.getOrDefault("id", ""), f.getOrDefault("company_id", ""));
			return p == null ? "" : json(p);
		});
		page("app/addpatrol.php", f -> {
			if (row("SELECT id FROM patrol_point WHERE CAST(id AS VARCHAR) = ? AND CAST(company_id AS VARCHAR) = ?",
					f.getOrDefault("point_id", ""), f.getOrDefault("company_id", "")) == null)
				return json(obj("success", "0", "msg", "巡更点不存在"));
			update("INSERT INTO patrol (point_id, staff_id, company_id, info, patroltime) VALUES (?, ?, ?, ?, ?)",
					f.get("point_id"), f.get("staff_id"), f.get("company_id"), f.getOrDefault("info", ""), now());
			return json(obj("success", "1", "msg", "签到成功"));
		});
		// check-ins counted per point of the company, condition matching the point or project name
		page("app/getpatrolstaticlist.php", f -> {
			String c = "%" + f.getOrDefault("condition", "") + "%";
			return result(rows("SELECT pp.pi_name, pr.pname, CAST(COUNT(pa.id) AS VARCHAR) AS num"
					+ " FROM patrol_point pp JOIN project pr ON pr.id = pp.project_id"
					+ " LEFT JOIN patrol pa ON pa.point_id = pp.id"
					+ " WHERE CAST(pp.company_id AS VARCHAR) = ? AND (pp.pi_name LIKE ? OR pr.pname LIKE ?)"
					+ " GROUP BY pp.id, pp.pi_name, pr.pname ORDER BY pp.id",
					f.getOrDefault("company_id", ""), c, c));
		});
	}
}
