package cn.drarefen.LivableTownCPS.em.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a form-encoded body and returns the reply, as the screens' own request code does.
 */
public class NetWork {

	/**
	 * @param url  the full address of the page
	 * @param para the form body, already URL-encoded
	 * @return the reply with its lines trimmed and joined and a UTF-8 BOM dropped; "" when the
	 *         request fails or the reply is not 200
	 */
	public static String req(String url, String para) {
		HttpURLConnection conn = null;
		String result = "";
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Up to 30 s to connect and 30 s for each read.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			conn.connect();
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			// writeBytes keeps only the low byte of each char, so para must be ASCII, as
			// URLEncoder output is.
			dos.writeBytes(para);
			dos.flush();
			dos.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), "UTF-8"));
			String tmp;
			while ((tmp = reader.readLine()) != null) {
				// Lines are trimmed and joined with no separator, e.g. a reply of "{"a":" and "
				// 1}" becomes "{"a":1}".
				result += tmp.trim();
			}
			reader.close();
			// trim() leaves U+FEFF, so a leading BOM is cut here before the callers parse the
			// JSON.
			if (result.startsWith("\ufeff"))
				result = result.substring(1);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return result;
	}
}
