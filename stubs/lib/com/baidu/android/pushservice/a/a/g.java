/*
 * Stand-in for the push-service client's image-cache helpers: which URIs the cache takes (http or
 * https with a host) and the cache key of a URI (the hex MD5 of its text).
 */
package com.baidu.android.pushservice.a.a;

import android.net.Uri;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class g {

  private g() {
  }

  static boolean a(Uri uri) {
    if (uri == null || TextUtils.isEmpty(uri.getHost())) {
      return false;
    }
    String scheme = uri.getScheme();
    return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
  }

  static String a(String uri) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8));
      StringBuilder key = new StringBuilder();
      for (byte b : digest) {
        key.append(String.format("%02x", b));
      }
      return key.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
