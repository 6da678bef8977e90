/*
 * Tests coupon lookup and redemption through MainActivity and DetailActivity against the test
 * server. Covered are a barcode read from the camera preview, the detail dialog, the confirmation
 * shown first for redeemed or refunded coupons, server refusals shown as alerts, and redeem and
 * unredeem with their toasts and history entries. Dialog fragments are found by their "detail" and
 * "confirm" tags. Each action is followed by idle(), so the inline web calls and posted UI changes
 * have finished before the asserts.
 */
package au.com.fenrinia.merchant.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import au.com.fenrinia.merchant.AppTestBase;
import au.com.fenrinia.merchant.R;
import au.com.fenrinia.merchant.WebService;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

public class CouponTest extends AppTestBase {
	// A preview frame (NV21) that shows the barcode printed across its middle
	private static byte[] frameShowing(String barcode, Camera.Size size) {
		// NV21 is a full luminance plane of width times height bytes followed by chroma at half
		// that size; for example, 640x480 gives 307200 plus 153600, or 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// All bytes at 255 make a white picture, and the bars are then drawn in black into the
		// luminance plane only.
		Arrays.fill(frame, (byte)255);
		BitMatrix printed = new Code128Writer().encode(barcode, BarcodeFormat.CODE_128, size.width, size.height / 3);
		for (int y = 0; y < printed.getHeight(); y++) {
			for (int x = 0; x < printed.getWidth(); x++) {
				// Rows are moved down by a third of the height, so at 480 rows the barcode fills
				// rows 160 to 319.
				if (printed.get(x, y)) frame[(y + size.height / 3) * size.width + x] = 0;
			}
		}
		return frame;
	}

	private static Dialog fetchDetails(MainActivity a, String barcode) {
		a.startCouponFetch(barcode);
		idle();
		// Throws NullPointerException if no "detail" fragment was shown, for example when the
		// server refused the barcode.
		return dialog(a, "detail").getDialog();
	}

	private static AlertDialog confirmationFor(MainActivity a, String barcode) {
		a.startCouponFetch(barcode);
		idle();
		return (AlertDialog)dialog(a, "confirm").getDialog();
	}

	private static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		idle();
	}

	private static WebService.HistoryItem lastHistoryItem() {
		WebService.HistoryItem[] history = web().getHistory();
		// Expects at least one history entry; an empty history throws
		// ArrayIndexOutOfBoundsException.
		return history[history.length - 1];
	}

	@Test
	public void scannedBarcodeIsFetchedUnlessScanningPauses() throws Exception {
		MainActivity a = signedInMain();
		ScanFragment scan = (ScanFragment)selectScreen(a, 1);
		SurfaceView preview = (SurfaceView)((ViewGroup)scan.getView()).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Every holder callback is told that the surface exists, as a real surface would do, so
		// the fragment opens its camera and starts the preview.
		for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
		// The camera is private to ScanFragment, so it is read by reflection to feed it frames.
		Field field = ScanFragment.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera)field.get(scan);
		assertTrue(shadowOf(camera).isPreviewing());
		byte[] frame = frameShowing(FRESH, camera.getParameters().getPreviewSize());

		// The same frame is fed three times: first with the drawer open, then after UIBusyMsg,
		// then after UIResumedMsg. Only the third one is expected to fetch the coupon.
		openDrawer(a);
		shadowOf(camera).invokePreviewCallback(frame);
		idle();
		assertNull(dialog(a, "detail"));
		settleDrawer(a, true);
		((android.support.v4.widget.DrawerLayout)a.findViewById(R.id.drawer_layout)).closeDrawers();
		settleDrawer(a, false);

		// Stands for a dialog being over the screen, which the fragment is expected to treat as a
		// pause in scanning.
		a.postMessage(new MainUIContainer.UIBusyMsg());
		shadowOf(camera).invokePreviewCallback(frame);
		idle();
		assertNull(dialog(a, "detail"));

		a.postMessage(new MainUIContainer.UIResumedMsg());
		shadowOf(camera).invokePreviewCallback(frame);
		idle();
		assertEquals(FRESH, text(dialog(a, "detail").getDialog().findViewById(R.id.barcode)));
	}

	@Test
	public void freshCouponShowsItsDetailsAndDealPage() throws Exception {
		MainActivity a = signedInMain();
		Dialog d = fetchDetails(a, FRESH);
		assertEquals("Dinner for two", text(d.findViewById(R.id.description)));
		assertEquals("Two-course dinner, Friday or Saturday", text(d.findViewById(R.id.sku)));
		assertEquals("Alice Nguyen", text(d.findViewById(R.id.customer)));
		assertEquals("FEN-1001-AB12", text(d.findViewById(R.id.code)));
		// The period is expected as two dates with no spaces inside them, joined by " - ".
		assertTrue(text(d.findViewById(R.id.period)).matches("\\S+ - \\S+"));
		assertEquals(View.VISIBLE, d.findViewById(R.id.redeem_btn).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.unredeem_btn).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.redeem_info).getVisibility());

		// Tapping the detail panel is expected to open the deal's web page as a view intent.
		click(d, R.id.detail_panel);
		assertEquals("https://www.fenrinia.com.au/deals/1001", startedUrl(a));
	}

	@Test
	public void redeemedCouponConfirmsFirstThenUnredeems() throws Exception {
		MainActivity a = signedInMain();
		AlertDialog confirm = confirmationFor(a, REDEEMED);
		String msg = shadowOf(confirm).getMessage().toString();
		assertTrue(msg, msg.matches("This Fenrinia was redeemed on \\S+ at .+\\."));
		// Scanning stays paused while the confirmation is up, and resumes only once the detail
		// dialog is gone, as checked at the end.
		assertTrue(a.shouldScanningPause());

		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(dialog(a, "confirm"));
		Dialog d = dialog(a, "detail").getDialog();
		assertEquals(View.VISIBLE, d.findViewById(R.id.redeem_info).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.redeem_btn).getVisibility());

		click(d, R.id.unredeem_btn);
		assertEquals(a.getString(R.string.ok_to_unredeem), alertMessage());
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Fenrinia un-redeemed", ShadowToast.getTextOfLatestToast());
		assertEquals(WebService.HistoryAction.UNREDEEM, lastHistoryItem().action);
		assertFalse(web().getCouponByBarcode(REDEEMED).isRedeemed());
		assertNull(dialog(a, "detail"));
		assertFalse(a.shouldScanningPause());
	}

	@Test
	public void refundedCouponConfirmationCancels() throws Exception {
		MainActivity a = signedInMain();
		AlertDialog confirm = confirmationFor(a, REFUNDED);
		assertTrue(shadowOf(confirm).getMessage().toString().startsWith("This Fenrinia was refunded on "));

		// Cancelling closes the confirmation without ever showing the details.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(dialog(a, "confirm"));
		assertNull(dialog(a, "detail"));
		assertFalse(a.shouldScanningPause());
	}

	@Test
	public void unknownBarcodeShowsTheServersMessage() throws Exception {
		MainActivity a = signedInMain();
		// "123" matches no coupon, so the alert shows the server's text, and no detail dialog
		// appears.
		a.startCouponFetch("123");
		idle();
		assertEquals("No Fenrinia matches this barcode.", alertMessage());
		assertNull(dialog(a, "detail"));
	}

	@Test
	public void redeemRecordsHistoryAndCloses() throws Exception {
		MainActivity a = signedInMain();
		click(fetchDetails(a, FRESH), R.id.redeem_btn);
		assertEquals("Fenrinia redeemed", ShadowToast.getTextOfLatestToast());
		assertEquals(WebService.HistoryAction.REDEEM, lastHistoryItem().action);
		// The history entry keeps the coupon as it is after redeeming.
		assertTrue(lastHistoryItem().coupon.isRedeemed());
		assertTrue(web().getCouponByBarcode(FRESH).isRedeemed());
		assertNull(dialog(a, "detail"));
	}

	@Test
	public void couponPastUseByAsksBeforeRedeeming() throws Exception {
		MainActivity a = signedInMain();
		click(fetchDetails(a, EXPIRED), R.id.redeem_btn);
		// Nothing is redeemed until the use-by warning is accepted.
		assertEquals(a.getString(R.string.coupon_redeem_expired), alertMessage());
		assertFalse(web().getCouponByBarcode(EXPIRED).isRedeemed());

		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Fenrinia redeemed", ShadowToast.getTextOfLatestToast());
		assertTrue(web().getCouponByBarcode(EXPIRED).isRedeemed());
	}

	@Test
	public void refusedRedeemShowsTheServersMessage() throws Exception {
		MainActivity a = signedInMain();
		Dialog d = fetchDetails(a, FRESH);
		// The coupon is redeemed directly behind the open dialog, so its redeem button is still
		// visible and the server refuses the click. A history length of 0 shows that neither the
		// direct call nor the refused click added an entry.
		web().redeemByBarcode(FRESH);
		click(d, R.id.redeem_btn);
		assertEquals("This Fenrinia has already been redeemed.", alertMessage());
		assertEquals(0, web().getHistory().length);
		assertNotNull(dialog(a, "detail"));
	}

	private DetailActivity startDetail(boolean readonly) throws Exception {
		web().login(EMAIL, PASSWORD);
		// The LoginActivity only serves as the context that sends the start intent, which is then
		// used to build DetailActivity.
		LoginActivity from = Robolectric.setupActivity(LoginActivity.class);
		if (readonly) DetailActivity.startWithReadonly(from, web().getCouponByBarcode(FRESH));
		else DetailActivity.startWith(from, web().getCouponByBarcode(FRESH));
		Intent started = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(DetailActivity.class, started).setup().get();
	}

	@Test
	public void detailActivityRedeemsAndUnredeems() throws Exception {
		DetailActivity a = startDetail(false);
		assertEquals("Alice Nguyen", text(a.findViewById(R.id.customer)));
		assertEquals(FRESH, text(a.findViewById(R.id.barcode)));
		Button redeem = (Button)a.findViewById(R.id.redeem_btn), unredeem = (Button)a.findViewById(R.id.unredeem_btn);
		// A fresh coupon can be redeemed but not un-redeemed; after each action the buttons swap.
		assertTrue(redeem.isEnabled());
		assertFalse(unredeem.isEnabled());

		redeem.performClick();
		idle();
		assertEquals("Fenrinia redeemed", ShadowToast.getTextOfLatestToast());
		assertFalse(redeem.isEnabled());
		assertTrue(unredeem.isEnabled());

		unredeem.performClick();
		// Un-redeeming asks first, and the positive button goes ahead.
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Fenrinia un-redeemed", ShadowToast.getTextOfLatestToast());
		assertEquals(WebService.HistoryAction.UNREDEEM, lastHistoryItem().action);
		assertTrue(redeem.isEnabled());
		assertFalse(web().getCouponByBarcode(FRESH).isRedeemed());
	}

	@Test
	public void readonlyDetailActivityDisablesBothAndClearSessionSignsOut() throws Exception {
		DetailActivity a = startDetail(true);
		assertFalse(a.findViewById(R.id.redeem_btn).isEnabled());
		assertFalse(a.findViewById(R.id.unredeem_btn).isEnabled());

		// The clear-session action is expected to sign the web service out.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_session));
		assertFalse(web().isLoggedIn());
	}
}
