/*
 * Loads a Drawable from a URL, returning a softly cached copy at once when one still exists.
 * Otherwise it returns null and downloads the image on a new thread. It then caches the image and
 * posts it through a Handler, so the CallbackImp runs on the thread that called loadDrawable.
 */
package cn.drarefen.LivableTownCPS.em.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncHandler {

	/**
	 * Synchronized because download threads put entries while callers read; a soft reference that
	 * has been cleared stays in the map and just triggers a new download.
	 */
	private Map<String, SoftReference<Drawable>> imagesCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());

	public Drawable loadDrawable(final String url, final CallbackImp callbackImp) {

		if (imagesCache.containsKey(url)) {
			softReference = imagesCache.get(url);
			if (softReference.get() != null) {
				return softReference.get();
			}
		}

		// A no-argument Handler binds to the calling thread's Looper, so that thread must have
		// one; imageLoader then runs there.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				callbackImp.imageLoader((Drawable) msg.obj);
			}
		};

		new Thread() {
			@Override
			public void run() {
				super.run();
				Drawable drawable = null;
				try {
					InputStream is = new URL(url).openStream();
					try {
						drawable =  Drawable.createFromStream(is, "src");
					} finally {
						is.close();
					}
					// Cached and delivered even when createFromStream returned null; CallbackImp
					// ignores a null drawable.
					imagesCache.put(url, new SoftReference<Drawable>(drawable));
					
					Message message = handler.obtainMessage(0, drawable);
					handler.sendMessage(message);
				} catch (FileNotFoundException e) {
				} catch (Exception e) {
					// A FileNotFoundException is dropped silently and other failures are only
					// printed; in both cases no message is sent, so the callback never runs.
					e.printStackTrace();
				}
			}
		}.start();
		// Null means the image will arrive later through the callback, not that it is missing.
		return null;
	}

	public interface ImageCallback {
		public void imageLoader(Drawable imageDrawable);
	}

	private SoftReference<Drawable> softReference;



}
