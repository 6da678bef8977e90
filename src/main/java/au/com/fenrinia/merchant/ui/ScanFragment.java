/*
 * Fragment that opens the camera while resumed, draws its preview on a SurfaceView and tries to
 * decode a barcode from each preview frame with ZXing, passing any text it finds to the host's
 * startCouponFetch. The preview starts only once both the camera (opened in onResume) and the
 * surface (surfaceCreated) exist, so whichever arrives second starts it. UIBusyMsg and
 * UIResumedMsg turn frame delivery off and on. The host's ScanPauser can skip frames without
 * stopping the camera.
 */
package au.com.fenrinia.merchant.ui;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Shows the camera's preview and reads a barcode from its frames.
 */
public class ScanFragment extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback, MessageHandler {

	/**
	 * Asked on every preview frame; true skips decoding that frame.
	 */
	public interface ScanPauser {
		boolean shouldScanningPause();
	}

	private MainUIContainer container;
	private ScanPauser pauser;
	private SurfaceHolder holder;
	private Camera camera;
	private final MultiFormatReader reader = new MultiFormatReader();

	public static ScanFragment newInstance() {
		return new ScanFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Both casts throw ClassCastException unless the activity implements MainUIContainer and
		// ScanPauser.
		this.container = (MainUIContainer)activity;
		this.pauser = (ScanPauser)activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SurfaceView preview = new SurfaceView(getActivity());
		preview.getHolder().addCallback(this);

		return preview;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Opened on every resume and released in onPause, so the camera is held only while this
		// fragment is in the foreground.
		this.camera = Camera.open();
		if (this.holder != null) startPreview();
	}

	@Override
	public void onPause() {
		if (this.camera != null) {
			// The frame callback is removed before the preview stops and the camera is released,
			// so no frame arrives for a released camera.
			this.camera.setPreviewCallback(null);
			this.camera.stopPreview();
			this.camera.release();
			this.camera = null;
		}

		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		if (this.camera != null) startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so the next onResume waits for surfaceCreated instead of binding a destroyed
		// surface.
		this.holder = null;
	}

	private void startPreview() {
		try {
			this.camera.setPreviewDisplay(this.holder);
		}
		catch (IOException e) {
			// If the surface cannot be attached, the preview is not started and no frames arrive
			// until the next resume or surface creation.
			return;
		}
		this.camera.setPreviewCallback(this);
		this.camera.startPreview();
	}

	@Override
	public void onMessage(MessageHandler.Message m) {
		// Messages that arrive while paused are dropped; after resume, startPreview sets the
		// callback again anyway.
		if (this.camera == null) return;

		if (m instanceof MainUIContainer.UIBusyMsg) {
			this.camera.setPreviewCallback(null);
		}
		else if (m instanceof MainUIContainer.UIResumedMsg) {
			this.camera.setPreviewCallback(this);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames keep arriving while the host pauses scanning; they are just ignored.
		if (this.pauser.shouldScanningPause()) return;

		// The frame's first width * height bytes are its luminance
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The crop is the whole frame from offset 0,0, and it is not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			// While a barcode stays in view, each decoded frame calls startCouponFetch again
			// unless the host pauses scanning.
			Result result = this.reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			this.container.startCouponFetch(result.getText());
		}
		catch (NotFoundException e) {
			// No barcode in this frame
		}
		finally {
			// Reset in finally so state from one frame never carries over to the next, whether the
			// decode succeeded or not.
			this.reader.reset();
		}
	}
}
