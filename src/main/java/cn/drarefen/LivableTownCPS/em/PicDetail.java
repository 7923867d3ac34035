/*
 * Builds its ImageView in code instead of from a layout and lets the shared ImageLoader fill it
 * from the "image" intent extra, while the view's click listener ends the activity.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.nostra13.universalimageloader.core.ImageLoader;

// 全屏查看图片，点击关闭
public class PicDetail extends Activity {
	ImageView imageView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String image = getIntent().getStringExtra("image");
		imageView = new ImageView(this);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ScaleType.FIT_CENTER);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(imageView);
		// ImageLoader.getInstance() has to be configured before this runs; the image string is
		// passed on as is, so it must be a URI form the loader accepts.
		ImageLoader.getInstance().displayImage(image, imageView);
	}
}
