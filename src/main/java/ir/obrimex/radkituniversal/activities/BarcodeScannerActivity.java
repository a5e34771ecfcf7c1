/*
 * Opens the camera while the screen is resumed, shows its preview on a SurfaceView and feeds
 * preview frames to ZXing on one background thread until a frame decodes. The preview starts only
 * when both the camera is open (onResume) and the surface exists (surfaceCreated), whichever comes
 * second, and onPause releases the camera. The isDecoding flag keeps at most one frame in flight.
 * The isDone flag, set by deliver on the main thread, stops further decoding and returns only the
 * first result.
 */
package ir.obrimex.radkituniversal.activities;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.obrimex.radkituniversal.R;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Scans a QR code or barcode with ZXing and returns its text to the caller (SimCardActivity) as
 * the String extra "SCAN_RESULT" with RESULT_OK. It decodes the camera's preview frames (the
 * caller asks for the CAMERA permission first).
 */
public class BarcodeScannerActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Extra key under which the decoded text is returned to the caller.
     */
    public static final String SCAN_RESULT = "SCAN_RESULT";
    private static final String TAG = "BarcodeScannerActivity";

    private Camera mCamera;
    private SurfaceHolder mHolder;
    /**
     * A single thread, so frames are decoded one after another and never in parallel.
     */
    private final ExecutorService mDecoder = Executors.newSingleThreadExecutor();
    /**
     * isDecoding is set on the main thread and cleared on the decoder thread; volatile makes each
     * write visible to the other thread at once.
     */
    private volatile boolean isDecoding;
    private volatile boolean isDone;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        setContentView(R.layout.activity_barcode_scanner);

        Toolbar toolbar = findViewById(R.id.barcode_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.barcode_title));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        SurfaceView surfaceView = findViewById(R.id.surface_camera_preview);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open throws when the camera is busy or blocked and returns null when there is
            // no back camera. Both cases end in the toast below with no preview.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "camera not available", e);
            mCamera = null;
        }
        if (mCamera == null) {
            Toast.makeText(this, R.string.barcode_no_camera, Toast.LENGTH_LONG).show();
            return;
        }
        // If the surface already exists, as when coming back from a pause, the preview starts now;
        // otherwise surfaceCreated starts it.
        if (mHolder != null) startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            // The callback is removed before release, so no frame reaches a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDecoder.shutdownNow();
    }

    private void startPreview() {
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            // Continuous focus is set only when the camera lists it, since setParameters rejects
            // unsupported values with an exception.
            if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes()
                    .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
            // This turns only the on-screen preview for a portrait screen. The bytes handed to
            // onPreviewFrame stay in sensor orientation and are decoded unrotated.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(mHolder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "preview failed", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        if (mCamera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
        // The camera stays open; stopping the preview keeps it from drawing to a surface that no
        // longer exists.
        if (mCamera != null) mCamera.stopPreview();
    }

    /**
     * Preview frames are NV21; one frame at a time is decoded off the main thread, the others
     * are dropped.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (isDecoding || isDone || data == null) return;
        Camera.Size size;
        try {
            size = camera.getParameters().getPreviewSize();
        } catch (RuntimeException e) {
            return;
        }
        // Only the luminance plane is read, which takes width*height bytes. For a 640x480 preview
        // that is 307200 bytes, so a shorter buffer is skipped.
        if (size == null || data.length < size.width * size.height) return;
        // Set before the hand-off, so frames arriving during the decode return at the first check.
        isDecoding = true;
        final int width = size.width;
        final int height = size.height;
        mDecoder.execute(() -> {
            String text = decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
            // Cleared before delivering, so when no code was found the very next frame is tried.
            isDecoding = false;
            if (text != null) runOnUiThread(() -> deliver(text));
        });
    }

    private static String decode(LuminanceSource source) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        MultiFormatReader reader = new MultiFormatReader();
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    private void deliver(String text) {
        // A second frame can finish decoding and post its text before finish takes effect; only
        // the first text is returned.
        if (isDone) return;
        isDone = true;
        Intent intent = new Intent();
        intent.putExtra(SCAN_RESULT, text);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up gives the same cancel result that the Back key gives by default.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        return true;
    }
}
