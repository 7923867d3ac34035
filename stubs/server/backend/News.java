package backend;

import static backend.BackEnd.*;

import java.util.Map;

/** Policy news of the gov site (R.string.urlgov): getmsglistall, getmsg, getmsgcontent. */
class News {
	static void register() {
		page("gov/getmsglistall.php", f -> list("id, title, jointime", "FROM gov_news WHERE type = ?",
				"jointime DESC, id DESC", f.get("page"), f.get("type")));
		page("gov/getmsg.php", f -> {
			Map<String, Object> n = row("SELECT title, jointime, competent FROM gov_news WHERE id = ?", f.get("id"));
			return n == null ? "" : json(n);
		});
		page("gov/getmsgcontent.php", f -> html(row("SELECT title, content FROM gov_news WHERE id = ?", f.get("id")),
				"title", "content"));
	}

	/** A content page: the row's title over its HTML body; "" when there is no such row. */
	static String html(Map<String, Object> r, String title, String body) {
		if (r == null)
			return "";
		return "<html><head><meta charset=\"utf-8\"></head><body><h3>" + r.get(title) + "</h3>" + r.get(body)
				+ "</body></html>";
	}
}
