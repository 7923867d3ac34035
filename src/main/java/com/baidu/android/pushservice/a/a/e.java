/*
 * Lazily creates one shared instance whose stores b and c are built with the external-storage
 * directory path a and the value d. The public a(Context, callback, uris) checks every URI against
 * b and then c. It starts a new a(...) for only the URIs missing from both, with an f as its
 * completion callback. The caller always receives one Bitmap slot per input URI, in input order.
 */
package com.baidu.android.pushservice.a.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

public class e {

  public static final String a =
      Environment.getExternalStorageDirectory().getPath() + "/baidu/pushservice/imagecache/";
  private static e e;
  c c = null;
  h b = null;
  private int d = 1920 * 1080;

  private e() {
    b = new h(20);
    c = new c(a, 1, d, b);
  }

  /**
   * Creates the instance on the first call and returns that same one afterwards.
   */
  public static e a() {
    if (e == null) {
      e = new e();
    }
    return e;
  }

  /**
   * Static bridge that lets f, in the same package, reach the private lookup.
   */
  static Bitmap[] cached(e loader, Uri[] uris) {
    return loader.a(uris);
  }

  // Looks each URI up in the memory cache first, then in the disk cache.
  private Bitmap[] a(Uri... uris) {
    Bitmap[] cachedBitmaps = new Bitmap[uris.length];
    String cacheKey;
    for (int index = 0; index < cachedBitmaps.length; index++) {
      // URIs rejected by g.a get a null slot, so the result length always equals the input length.
      if (!g.a(uris[index])) {
        cachedBitmaps[index] = null;
      } else {
        cacheKey = g.a(uris[index].toString());
        cachedBitmaps[index] = b.a(cacheKey);
        if (cachedBitmaps[index] == null) {
          cachedBitmaps[index] = c.a(cacheKey);
        }
      }
    }
    return cachedBitmaps;
  }

  public void a(Context context, a.a_2 callback, Uri... uris) {
    int index;
    // Null or empty input calls the varargs callback with an empty array and starts no work.
    if (uris == null || uris.length < 1) {
      callback.a();
      return;
    }

    String cacheKey;
    List pendingUris = new ArrayList();
    for (index = 0; index < uris.length; index++) {
      // URIs that fail g.a are never fetched and end up null in the final result.
      if (g.a(uris[index])) {
        cacheKey = g.a(uris[index].toString());
        if (b.a(cacheKey) == null && c.a(cacheKey) == null) {
          pendingUris.add(uris[index]);
        }
      }
    }

    // Download only the URIs that are in neither cache.
    if (!pendingUris.isEmpty()) {
      new a(
          d,
          new f(this, pendingUris, callback, uris),
          (Uri[]) pendingUris.toArray(new Uri[pendingUris.size()])).start();
    } else {
      // Everything was already stored, so the answer is given synchronously on the calling thread.
      callback.a(a(uris));
    }
  }
}
