/*
 * Stand-in for the push-service client's image downloader: a thread that fetches the given URIs
 * over HTTP, decodes each within a pixel budget and hands the bitmaps, in the order of the URIs,
 * to its callback (a_2). A URI that cannot be fetched or decoded answers null in its place.
 */
package com.baidu.android.pushservice.a.a;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class a extends Thread {

  /** Gets the bitmaps of a request. */
  public interface a_2 {
    void a(Bitmap... bitmaps);
  }

  private final int a;
  private final a_2 b;
  private final Uri[] c;

  public a(int maxPixels, a_2 callback, Uri... uris) {
    this.a = maxPixels;
    this.b = callback;
    this.c = uris;
  }

  @Override
  public void run() {
    Bitmap[] bitmaps = new Bitmap[c.length];
    for (int index = 0; index < c.length; index++) {
      bitmaps[index] = a(c[index]);
    }
    b.a(bitmaps);
  }

  private Bitmap a(Uri uri) {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(10000);
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return null;
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      InputStream in = conn.getInputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) != -1; ) {
        out.write(buf, 0, n);
      }
      in.close();
      return a(out.toByteArray(), a);
    } catch (IOException e) {
      return null;
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  /** Decodes image bytes, halving the size until the picture has at most maxPixels pixels. */
  static Bitmap a(byte[] data, int maxPixels) {
    BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    if (opts.outWidth <= 0 || opts.outHeight <= 0) {
      return null;
    }
    int sample = 1;
    while ((long) (opts.outWidth / sample) * (opts.outHeight / sample) > maxPixels) {
      sample *= 2;
    }
    opts = new BitmapFactory.Options();
    opts.inSampleSize = sample;
    return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
  }
}
