/*
 * Stand-in for the push-service client's disk image cache: one PNG file per cache key (and cache
 * version) in the given folder, decoded within the given pixel budget when read back; a bitmap
 * read from disk is also put into the memory cache.
 */
package com.baidu.android.pushservice.a.a;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

class c {

  private final File a;
  private final int b;
  private final int c;
  private final h d;

  c(String folder, int version, int maxPixels, h memory) {
    this.a = new File(folder);
    this.b = version;
    this.c = maxPixels;
    this.d = memory;
  }

  private File b(String key) {
    return new File(a, key + "." + b);
  }

  synchronized Bitmap a(String key) {
    File file = b(key);
    if (!file.isFile()) {
      return null;
    }
    try {
      Bitmap bitmap = com.baidu.android.pushservice.a.a.a.a(Files.readAllBytes(file.toPath()), c);
      if (bitmap != null) {
        d.a(key, bitmap);
      }
      return bitmap;
    } catch (IOException e) {
      return null;
    }
  }

  synchronized void a(String key, Bitmap bitmap) {
    File file = b(key);
    a.mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (IOException e) {
      file.delete();
    }
  }
}
