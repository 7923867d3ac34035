package backend;

import static backend.BackEnd.*;

/** The company's projects: getprojectslist.php. */
class Projects {
	static void register() {
		page("app/getprojectslist.php", f -> result(rows("SELECT id, pname FROM project WHERE company_id = ? ORDER BY id",
				f.get("company_id"))));
	}
}
