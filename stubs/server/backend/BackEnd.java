package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the company's server (shared/server-contract.md): a small HTTP server on
 * 127.0.0.1:18080 over an in-memory H2 database built from stubs/server/sql/*.sql. Each part of
 * the app registers its pages in its own class; files under stubs/server/www are served as they are.
 */
public class BackEnd {
	public static final int PORT = 18080;
	static final String ROOT = "stubs/server/";
	static Connection db;
	static final Map<String, Page> pages = new HashMap<String, Page>();
	private static HttpServer http;

	/** A page answers the form (query and body fields) with the text to send back. */
	public interface Page {
		String answer(Map<String, String> form) throws Exception;
	}

	/** Starts the server once; later calls do nothing. */
	public static synchronized void start() throws Exception {
		if (http != null)
			return;
		db = DriverManager.getConnection("jdbc:h2:mem:backend;DB_CLOSE_DELAY=-1", "sa", "");
		File[] scripts = new File(ROOT + "sql").listFiles();
		Arrays.sort(scripts);
		try (Statement st = db.createStatement()) {
			for (File f : scripts)
				for (String sql : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split(";\\s*\n"))
					if (!sql.trim().isEmpty())
						st.execute(sql);
		}
		Login.register();
		Patrol.register();
		Leave.register();
		DayChecks.register();
		Supplies.register();
		Works.register();
		News.register();
		Rules.register();
		Notices.register();
		Owners.register();
		Complaints.register();
		try {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		} catch (BindException e) {
			System.out.println("backend: port " + PORT + " already in use, using that server");
			http = null;
			return;
		}
		http.createContext("/", BackEnd::serve);
		http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
		http.start();
	}

	/**
	 * For tests: the next request to path whose field has this value is answered only after ms,
	 * while other requests are answered meanwhile; later ones are answered at once again.
	 */
	public static synchronized void hold(final String path, final String field, final String value, final long ms) {
		final Page p = pages.get(path);
		pages.put(path, new Page() {
			public String answer(Map<String, String> form) throws Exception {
				if (value.equals(form.get(field))) {
					pages.put(path, p);
					BackEnd.class.wait(ms); // serve() holds BackEnd.class: waiting lets others in
				}
				return p.answer(form);
			}
		});
	}

	static void page(String path, Page p) {
		pages.put(path, p);
	}

	private static void serve(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().normalize().getPath();
			Map<String, String> form = new HashMap<String, String>();
			parse(ex.getRequestURI().getRawQuery(), form);
			parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), form);
			Page p = pages.get(path.substring(1));
			byte[] body;
			String type = "text/html; charset=utf-8";
			if (p != null) {
				String answer;
				synchronized (BackEnd.class) {
					answer = p.answer(form);
				}
				body = answer.getBytes(StandardCharsets.UTF_8);
			} else {
				File f = new File(ROOT + "www" + path);
				if (path.contains("..") || !f.isFile()) {
					reply(ex, 404, "text/plain", new byte[0]);
					return;
				}
				body = Files.readAllBytes(f.toPath());
				type = path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg" : type;
			}
			reply(ex, 200, type, body);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				reply(ex, 500, "text/plain", new byte[0]);
			} catch (Exception ignored) {
			}
		}
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static void parse(String s, Map<String, String> form) throws Exception {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	// ---- database helpers: every value goes in as a parameter ----

	static List<Map<String, Object>> rows(String sql, Object... args) throws Exception {
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					for (int c = 1; c <= md.getColumnCount(); c++) {
						Object v = rs.getObject(c);
						row.put(md.getColumnLabel(c).toLowerCase(), v == null ? "" : v);
					}
					out.add(row);
				}
			}
			return out;
		}
	}

	/** The first row, or null. */
	static Map<String, Object> row(String sql, Object... args) throws Exception {
		List<Map<String, Object>> r = rows(sql, args);
		return r.isEmpty() ? null : r.get(0);
	}

	static int update(String sql, Object... args) throws Exception {
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			return ps.executeUpdate();
		}
	}

	/**
	 * One page of a list: {@code from} is the FROM/WHERE part shared by the count and the rows,
	 * {@code order} the ORDER BY; 10 rows a page.
	 */
	static String list(String columns, String from, String order, String page, Object... args) throws Exception {
		int p = page == null || page.isEmpty() ? 1 : Integer.parseInt(page);
		Object count = row("SELECT COUNT(*) AS n " + from, args).get("n");
		Object[] all = Arrays.copyOf(args, args.length + 1);
		all[args.length] = (p - 1) * 10;
		List<Map<String, Object>> r = rows("SELECT " + columns + " " + from + " ORDER BY " + order + " LIMIT 10 OFFSET ?", all);
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("page", p);
		out.put("countnum", String.valueOf(count));
		out.put("result", r.isEmpty() ? "" : r);
		return json(out);
	}

	/** {"result":[rows]} or {"result":""}. */
	static String result(List<Map<String, Object>> r) {
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("result", r.isEmpty() ? "" : r);
		return json(out);
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String json(Object v) {
		if (v instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (sb.length() > 1)
					sb.append(',');
				sb.append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
			}
			return sb.append('}').toString();
		}
		if (v instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object o : (List<?>) v) {
				if (sb.length() > 1)
					sb.append(',');
				sb.append(json(o));
			}
			return sb.append(']').toString();
		}
		if (v instanceof Number)
			return v.toString();
		StringBuilder sb = new StringBuilder("\"");
		for (char c : String.valueOf(v).toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}
}
