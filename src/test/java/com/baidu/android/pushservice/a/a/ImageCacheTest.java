/*
 * Checks the image cache end to end against a local HTTP server that counts its requests and draws
 * a blank PNG of the size named in the path. Each load asks the cache singleton for bitmaps and
 * waits for its callback. The first test walks one list of URIs through a network fetch, the
 * memory cache, and then the disk cache after the memory cache is replaced. It also checks that an
 * empty request is answered at once. The second test checks that a large picture comes back scaled
 * down.
 */
package com.baidu.android.pushservice.a.a;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest {

  /**
   * Counts every hit on the server; the cache tests compare it to show which loads reached the
   * network.
   */
  private final AtomicInteger requests = new AtomicInteger();
  private HttpServer server;

  /** Serves /WxH.png as a PNG of that size. */
  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, which uri() later reads back from the server
    // address.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      requests.incrementAndGet();
      // Turns the path into its two numbers by blanking slashes, letters and dots; for example
      // "/40x30.png" becomes " 40 30    ", then "40 30", then ["40", "30"].
      String[] size = ex.getRequestURI().getPath().replaceAll("[/a-z.]", " ").trim().split(" +");
      BufferedImage img = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
          BufferedImage.TYPE_INT_RGB);
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(img, "png", png);
      ex.sendResponseHeaders(200, png.size());
      try (OutputStream out = ex.getResponseBody()) {
        png.writeTo(out);
      }
    });
    server.start();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private Uri uri(String path) {
    return Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + path);
  }

  private Bitmap[] load(Uri... uris) throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    // The lambda can only write through a final holder, so the callback's array is kept in a
    // one-slot array.
    Bitmap[][] got = new Bitmap[1][];
    e.a().a(RuntimeEnvironment.getApplication(), bitmaps -> {
      got[0] = bitmaps;
      done.countDown();
    }, uris);
    // The callback may come from another thread, so the test waits on the latch and fails after 20
    // seconds with no answer.
    assertTrue("no answer", done.await(20, SECONDS));
    return got[0];
  }

  @Test
  public void imagesAreFetchedOnceThenAnsweredFromTheCaches() throws Exception {
    Uri[] uris = {uri("/40x30.png"), Uri.parse("content://pictures/1"), uri("/20x10.png")};
    Bitmap[] first = load(uris);
    assertEquals(3, first.length);
    assertEquals(40, first[0].getWidth());
    // The content URI gets a null in its place without any request, so only the two http URIs are
    // counted.
    assertNull(first[1]);
    assertEquals(10, first[2].getHeight());
    assertEquals(2, requests.get());

    Bitmap[] fromMemory = load(uris);
    assertEquals(30, fromMemory[0].getHeight());
    assertNull(fromMemory[1]);
    assertEquals(20, fromMemory[2].getWidth());

    e.a().b = new h(20); // memory cache forgotten: the disk cache answers
    Bitmap[] fromDisk = load(uris);
    assertEquals(40, fromDisk[0].getWidth());
    assertNull(fromDisk[1]);
    assertEquals(20, fromDisk[2].getWidth());
    // Still two requests: the second and third loads never reached the server.
    assertEquals(2, requests.get());

    Bitmap[][] none = new Bitmap[1][];
    // Passes no URIs and checks the answer right after the call, without waiting, so the empty
    // case must call back synchronously with an empty array.
    e.a().a(RuntimeEnvironment.getApplication(), bitmaps -> none[0] = bitmaps);
    assertNotNull("answered at once", none[0]);
    assertEquals(0, none[0].length);
  }

  @Test
  public void aLargeImageIsDecodedWithinThePixelBudget() throws Exception {
    Bitmap big = load(uri("/3000x2000.png"))[0];
    // The 3000 by 2000 source, six million pixels, comes back halved on each side to 1500 by 1000,
    // a quarter of its pixels.
    assertEquals(1500, big.getWidth());
    assertEquals(1000, big.getHeight());
  }
}
