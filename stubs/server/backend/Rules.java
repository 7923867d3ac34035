package backend;

import static backend.BackEnd.*;

import java.util.Map;

/** The company's rules: getruleslist, getrules, getrulescontent. */
class Rules {
	static void register() {
		page("app/getruleslist.php", f -> list("id, title, jointime", "FROM rules WHERE company_id = ?",
				"jointime DESC, id DESC", f.get("page"), f.get("company_id")));
		page("app/getrules.php", f -> {
			Map<String, Object> r = row("SELECT title, jointime, content FROM rules WHERE id = ?", f.get("id"));
			return r == null ? "" : json(r);
		});
		page("app/getrulescontent.php", f -> News.html(row("SELECT title, content FROM rules WHERE id = ?",
				f.get("id")), "title", "content"));
	}
}
