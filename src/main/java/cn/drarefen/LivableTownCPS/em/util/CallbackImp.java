/*
 * Shows a delivered Drawable in an ImageView, first resizing the view to the screen width minus 24
 * pixels and a height that keeps the drawable's aspect ratio, unless w is 0.
 */
package cn.drarefen.LivableTownCPS.em.util;

import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

public class CallbackImp implements AsyncHandler.ImageCallback {
	private ImageView imageView = null;
	DisplayMetrics metric = null;
	int w = 1;

	public CallbackImp(ImageView im, DisplayMetrics metric, int width) {
		imageView = im;
		this.metric = metric;
		this.w = width;
	}

	@Override
	public void imageLoader(Drawable imageDrawable) {
		if (imageDrawable != null && imageView != null){
			// Only zero versus nonzero matters; the width value passed in is otherwise unused.
			if (w != 0 ){
			  int sw = metric.widthPixels - 24;
			  int imageWidth = imageDrawable.getMinimumWidth();
			  // Integer math, e.g. screen 1080 gives sw 1056, and a 528×300 drawable gives sh
			  // 1056*300/528 = 600.
			  int sh =  (sw * imageDrawable.getMinimumHeight())/imageWidth ;
			  ViewGroup.LayoutParams lLayout = imageView.getLayoutParams();
			  lLayout.width = sw;
			  lLayout.height = sh;
			  imageView.setLayoutParams(lLayout);
			}
	    imageView.setImageDrawable(imageDrawable);	
		}
	  }
}
