/*
 * Stand-in for the push-service client's memory image cache: keeps at most the given number of
 * bitmaps by cache key, dropping the least recently used one first.
 */
package com.baidu.android.pushservice.a.a;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

class h {

  private final LinkedHashMap<String, Bitmap> a;

  h(final int size) {
    a = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
        return size() > size;
      }
    };
  }

  synchronized Bitmap a(String key) {
    return a.get(key);
  }

  synchronized void a(String key, Bitmap bitmap) {
    a.put(key, bitmap);
  }
}
