/*
 * Tests patrol check-in and the patrol statistics. Check-in opens QRDecode from the patrol menu
 * and shows a capture dialog whose camera frames are fed in through Robolectric's camera shadow. A
 * decoded point id fills the point fields from the server, and submitting stores a patrol that the
 * statistics list then counts. frame() draws a QR code into an NV21 buffer; rows() and num() read
 * the statistics as "point project count;" text. setUp signs in the same staff member before each
 * test.
 */
package cn.drarefen.LivableTownCPS.em;

import static cn.drarefen.LivableTownCPS.em.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.drarefen.LivableTownCPS.em.util.NetWork;

@RunWith(RobolectricTestRunner.class)
public class PatrolTest {

	@Before
	public void setUp() throws Exception {
		as("13800000001", "123456"); // 张伟, 工程部, company 1
	}

	@Test
	public void checkInFromScannedCodeIsStoredAndCounted() throws Exception {
		PatrolStatisticsList before = statistics();
		// The count is read first so the check compares before and after rather than a fixed
		// number.
		int count = num(before, "配电房");

		QRDecode qr = checkIn();
		scan(qr, frame("5"));
		waitFor("point filled", () -> "配电房".equals(text(qr, R.id.patrolname)));
		assertEquals("5", text(qr, R.id.patrolid));
		assertEquals("翠湖苑 会所后侧", text(qr, R.id.patrolposition));
		assertEquals("张伟", text(qr, R.id.patrol_staff));
		assertEquals("工程部", text(qr, R.id.dept));
		assertTrue(text(qr, R.id.patroltime).startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
		assertNull("camera released after the scan", qr.camera);

		type(qr, R.id.patrolinfo, "门锁完好");
		qr.findViewById(R.id.sub).performClick();
		waitToast("签到成功");

		PatrolStatisticsList after = statistics();
		assertEquals(count + 1, num(after, "配电房"));
	}

	@Test
	public void statisticsCountPerPointNarrowByConditionAndReloadOnPull() throws Exception {
		PatrolStatisticsList list = statistics();
		String all = rows(list);
		// Each row joins point, project and count; a point with no patrols yet does not break the
		// match.
		assertTrue(all, all.startsWith("东门岗亭 阳光花园 3;地下车库 阳光花园 "));
		assertTrue(all, all.contains("北门 翠湖苑 1;"));
		assertFalse("other company's point", all.contains("正门"));

		type(list, R.id.condition, "翠湖苑");
		// The query narrows the rows by the condition text, which matches a project name or a
		// point name.
		list.query(null);
		waitFor("project rows", () -> rows(list).matches("北门 翠湖苑 \\d+;配电房 翠湖苑 \\d+;"));
		type(list, R.id.condition, "车库");
		list.query(null);
		waitFor("point row", () -> rows(list).matches("地下车库 阳光花园 \\d+;"));

		int count = num(list, "地下车库");
		// Stores a patrol straight on the server, bypassing the screen, for the point the reloaded
		// count expects to rise.
		NetWork.req(list.getString(R.string.url) + "addpatrol.php", "point_id=2&staff_id=3&company_id=1&info=");
		// The pull reloads with the condition still set, so only the one row returns.
		pull(list.findViewById(R.id.my_list));
		waitFor("reloaded count", () -> rows(list).equals("地下车库 阳光花园 " + (count + 1) + ";"));
	}

	@Test
	public void scanKeepsLookingCancelsAndRefusesUnknownPoints() throws Exception {
		QRDecode qr = checkIn();
		qr.findViewById(R.id.sub).performClick();
		assertEquals("请先扫描巡更点二维码", toast());

		// A blank frame holds no code, so the dialog stays open and the camera keeps previewing.
		Dialog capture = scan(qr, new byte[640 * 480 * 3 / 2]);
		assertTrue("a frame without a code keeps scanning", capture.isShowing());
		Camera camera = qr.camera;
		assertTrue(shadowOf(camera).isPreviewing());
		capture.findViewById(R.id.btn_cancel_scan).performClick();
		waitFor("camera released", () -> !capture.isShowing() && shadowOf(camera).isReleased());

		ShadowToast.reset();
		scan(qr, frame("6")); // a point of another company
		waitToast("无效的巡更点");
		// A refused point leaves the fields empty.
		assertEquals("", text(qr, R.id.patrolid));
		assertEquals("", text(qr, R.id.patrolname));
	}

	private static QRDecode checkIn() {
		PatrolMuen menu = menu();
		menu.findViewById(R.id.tousuchuli).performClick();
		return next(menu, QRDecode.class);
	}

	private static PatrolStatisticsList statistics() {
		PatrolMuen menu = menu();
		menu.findViewById(R.id.tousujiandu).performClick();
		PatrolStatisticsList list = next(menu, PatrolStatisticsList.class);
		waitFor("statistics", () -> adapter(list).getCount() > 0);
		return list;
	}

	private static PatrolMuen menu() {
		// Each helper builds a fresh MainActivity from the saved sign-in and opens the patrol menu
		// from it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.toPatrol(null);
		return next(main, PatrolMuen.class);
	}

	/** Opens the capture screen, lets the device create its surface and hands the camera one frame. */
	private static Dialog scan(QRDecode qr, byte[] frame) {
		qr.findViewById(R.id.btn_scan_barcode).performClick();
		Dialog capture = ShadowDialog.getLatestDialog();
		// Robolectric creates no real surface, so each registered callback is told it was created.
		// That is what opens the camera and sets qr.camera.
		SurfaceHolder holder = ((SurfaceView) capture.findViewById(R.id.preview_view)).getHolder();
		for (SurfaceHolder.Callback c : shadowOf((SurfaceView) capture.findViewById(R.id.preview_view))
				.getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(holder);
		// Delivers the frame to the preview callback the screen registered on the camera.
		shadowOf(qr.camera).invokePreviewCallback(frame);
		return capture;
	}

	/** A 640x480 NV21 preview frame with the QR code of the text on white. */
	private static byte[] frame(String text) throws Exception {
		// A 300 by 300 code centred in 640 by 480 sits at x 170 and y 90, since (640 - 300) / 2 =
		// 170 and (480 - 300) / 2 = 90.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		// The first 640 * 480 bytes are the luma plane, set to white.
		Arrays.fill(nv21, 0, 640 * 480, (byte) 255);
		// The rest, half as many bytes again, is chroma set to 128, the neutral value, so the
		// frame is grey-scale.
		Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				if (m.get(x, y))
					nv21[(y + 90) * 640 + x + 170] = 0;
		return nv21;
	}

	private static ListAdapter adapter(PatrolStatisticsList list) {
		return ((ListView) list.findViewById(android.R.id.list)).getAdapter();
	}

	/** The rows shown, each "point project count;". */
	private static String rows(PatrolStatisticsList list) {
		StringBuilder sb = new StringBuilder();
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		for (int i = 0; i < adapter(list).getCount(); i++) {
			// Builds every row from the adapter, so rows scrolled off screen are read too.
			View row = adapter(list).getView(i, null, lv);
			sb.append(((TextView) row.findViewById(R.id.pi_name)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.pname)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.num)).getText()).append(';');
		}
		return sb.toString();
	}

	private static int num(PatrolStatisticsList list, String point) {
		for (String r : rows(list).split(";"))
			if (r.startsWith(point + " "))
				return Integer.parseInt(r.substring(r.lastIndexOf(' ') + 1));
		throw new AssertionError("no row " + point);
	}
}
