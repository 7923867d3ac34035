/*
 * A menu screen that loads the server address, shows the tousuchuli and tousujiandu entries, and
 * opens the QR decoder or the patrol statistics list on tap.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class PatrolMuen extends Activity {
	String url = "";
	LinearLayout tousuchuli = null;
	LinearLayout tousujiandu = null;
	LinearLayout empty=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.patrolmenu);
		url = (String) getResources().getText(R.string.url);
		tousuchuli = (LinearLayout) findViewById(R.id.tousuchuli);
		tousujiandu = (LinearLayout) findViewById(R.id.tousujiandu);
		empty=(LinearLayout) findViewById(R.id.empty);
		getData("permissions");
		// Both entries are made visible on every launch, whatever is stored for the user.
		tousuchuli.setVisibility(View.VISIBLE);
		tousujiandu.setVisibility(View.VISIBLE);
	}
	
	private String getData(String key) {
		return this.getSharedPreferences("user", this.MODE_PRIVATE)
				.getString(key, "");
	}
	
	/**
	 * Starts QRDecode on top of this menu without finishing it, so going back returns here.
	 */
	public void toQr(View view) {
		Intent mainIntent = new Intent(PatrolMuen.this, QRDecode.class);
		startActivity(mainIntent);
	}

	public void toStatistics(View view) {
		Intent mainIntent = new Intent(PatrolMuen.this, PatrolStatisticsList.class);
		startActivity(mainIntent);
	}

	public void toback(View v) {
		finish();
	}
}
