/*
 * Application subclass whose startup only runs the default Application initialisation.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Application;

public class ApplicationExtension extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
