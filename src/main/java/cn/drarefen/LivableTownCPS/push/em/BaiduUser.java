/*
 * Grouped as public static finals so any class can read them without an instance.
 */
package cn.drarefen.LivableTownCPS.push.em;

/**
 * 发送百度推送所需的 ID 、秘钥、 key
 */
public class BaiduUser {
	public static final String APIKey  = "YOUR_API_KEY";
	public static final String SecretKey  = "YOUR_SECRET_KEY";
	public static final String ID  = "YOUR_APP_ID";
}
