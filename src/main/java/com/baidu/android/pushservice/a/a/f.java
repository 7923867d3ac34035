/*
 * Completion callback for the fetch started by e: stores each non-null bitmap under its URI's key
 * in both of e's stores, then answers the original callback by re-reading the full URI list.
 */
package com.baidu.android.pushservice.a.a;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.List;

class f implements a.a_2 {

  final e d;
  final List a;
  final a.a_2 b;
  final Uri[] c;

  f(e owner, List pendingUris, a.a_2 callback, Uri[] uris) {
    this.d = owner;
    this.a = pendingUris;
    this.b = callback;
    this.c = uris;
  }

  @Override
  public void a(Bitmap... bitmaps) {
    if (bitmaps != null) {
      for (int index = 0; index < bitmaps.length; index++) {
        if (bitmaps[index] != null) {
          // bitmaps[index] is paired with pendingUris[index], so the fetch must return results in
          // pending order.
          String cacheKey = g.a(((Uri) a.get(index)).toString());
          d.c.a(cacheKey, bitmaps[index]);
          d.b.a(cacheKey, bitmaps[index]);
        }
      }
    }
    // Runs even when bitmaps is null; unfetched URIs simply come back null.
    b.a(e.cached(d, c));
  }
}
