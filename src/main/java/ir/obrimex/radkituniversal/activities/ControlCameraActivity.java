/*
 * Plays a camera appliance's network video stream with LibVLC. onCreate reads the room and
 * appliance indexes from the intent, looks the appliance up in DataProvider's home, finishes
 * unless it is a Camera, and creates the player. onStart attaches the video layout and starts
 * playback, onStop stops and detaches it, and onDestroy releases the native objects. In admin view
 * the menu lets the user set and save the stream link, which is then replayed, and cycle the video
 * scale.
 */
package ir.obrimex.radkituniversal.activities;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.dialogs.SelectStreamURLDialog;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.appliances.Appliance;
import ir.obrimex.radkituniversal.model.appliances.Camera;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Screen that shows the live video of one Camera taken from the shared home data.
 */
public class ControlCameraActivity extends AppCompatActivity {

    private DataProvider mDataProvider;
    private Camera mCamera;
    private Context mContext;

    private static final String url = "rtsp://192.168.11.21:554/avstream/channel=1/stream=0-mainstream.sdp";
    private static  final String url2 = "rtsp://192.168.10.10/lq1.mp4";
    /**
     * Intent extra keys; the caller must supply both indexes for the appliance lookup.
     */
    public final static String APPLIANCE_INDEX_BUNDLE_KEY = "ir.obrimex.radkituniversal.activities.APPLIANCE_INDEX_BUNDLE_KEY";
    public final static String ROOM_INDEX_BUNDLE_KEY = "ir.obrimex.radkituniversal.activities.ROOM_INDEX_BUNDLE_KEY";

    /**
     * Passed to attachViews: subtitles are enabled and a SurfaceView is used, not a TextureView.
     */
    private static final boolean ENABLE_SUBTITLES = true;
    private static final boolean USE_TEXTURE_VIEW = false;
    private ProgressBar progressBar;


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewPump.init(
                ViewPump.builder()
                        .addInterceptor(
                                new CalligraphyInterceptor(
                                        new CalligraphyConfig.Builder()
                                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                                .setFontAttrId(R.attr.fontPath)
                                                .build()
                                )
                        )
                        .build()
        );
        setContentView(R.layout.activity_control_camera);

        Toolbar toolbar = findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.activity_control_switches));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mContext = this;

        mDataProvider = DataProvider.getInstance(this);

        progressBar=(ProgressBar) findViewById(R.id.progress);



        Bundle bundle = getIntent().getExtras();

        // Without extras there are no indexes, so the activity closes before any player exists.
        if (bundle == null) {
            finish();
            return;
        }

        // get respective data from DataProvider in data layer

        int roomIndex = bundle.getInt(ROOM_INDEX_BUNDLE_KEY);
        // Bundle.getInt returns 0 for a missing key, so an absent index selects the first room or
        // appliance.
        int applianceIndex = bundle.getInt(APPLIANCE_INDEX_BUNDLE_KEY);

        Appliance appliance = mDataProvider.getHome().getRoom(roomIndex).getAppliance(applianceIndex);
        // The title is set before the type check, so it briefly names the appliance even when the
        // screen then closes.
        if (actionBar != null) actionBar.setTitle(appliance.getName());

        if (!(appliance instanceof Camera)) {
            finish();
            return;
        }

        mCamera = (Camera) appliance;

        // The player is created only after the Camera check passes; onDestroy relies on it being
        // null otherwise.
        mLibVLC = new LibVLC(this);
        mMediaPlayer = new MediaPlayer(mLibVLC);
        mVideoLayout = findViewById(R.id.video_layout);
    }

    private void playStream() {
        // With no stream link set, nothing plays until the user enters one from the menu.
        if (mCamera.getStreamLink() == null) return;

        final Media media = new Media(mLibVLC, Uri.parse(mCamera.getStreamLink()));
        // Hardware decoding is enabled but not forced, so LibVLC can fall back to software
        // decoding.
        media.setHWDecoderEnabled(true, false);
        // Sets a 600 ms network buffer for the stream.
        media.addOption(":network-caching=600");

        mMediaPlayer.setMedia(media);
        // The player keeps its own reference to the media, so this local reference is released
        // right after setMedia.
        media.release();
        mMediaPlayer.play();
    }

    private VLCVideoLayout mVideoLayout = null;
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers the early-finish paths in onCreate, where the player and LibVLC were never
        // created.
        if (mMediaPlayer == null) return;
        mMediaPlayer.release();
        mLibVLC.release();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Views are attached before playStream so the video has a surface to draw on.
        mMediaPlayer.attachViews(mVideoLayout, null, ENABLE_SUBTITLES, USE_TEXTURE_VIEW);
        playStream();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback is stopped before the views are detached, and onStart reattaches them when the
        // screen returns.
        mMediaPlayer.stop();
        mMediaPlayer.detachViews();
    }

    private void addStreamUrl() {
        // The dialog opens prefilled with the current link, which may be null.
        SelectStreamURLDialog dialog = SelectStreamURLDialog.newInstance(mCamera.getStreamLink());
        dialog.setDialogListener(new SelectStreamURLDialog.SimpleDialogListener() {

            @Override
            public void onDialogPositiveClick(SelectStreamURLDialog dialog) {
                Toast.makeText(mContext, dialog.getURL(), Toast.LENGTH_LONG).show();
                // The new link is saved into the home data before replaying, so it persists beyond
                // this screen.
                mCamera.setStreamLink(dialog.getURL());
                mDataProvider.saveHome();
                playStream();
            }

            @Override
            public void onDialogNegativeClick(SelectStreamURLDialog dialog) {

            }
        });

        //noinspection ConstantConditions
        dialog.show(getSupportFragmentManager(), "SelectStreamURLDialog");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        // Outside admin view no items are inflated, yet returning true still shows the (empty)
        // menu.
        if(Settings.isAdminViewEnabled(this))
            menuInflater.inflate(R.menu.camera_control_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            case R.id.item_add:
                addStreamUrl();
                return true;

            case R.id.item_scale:
                // cycle to the next video scale, wrapping around
                int nextIndex = mMediaPlayer.getVideoScale().ordinal() + 1;
                // Ordinals run from 0 to SURFACE_SCALES_COUNT - 1, so the last scale wraps back to
                // the first.
                if (nextIndex >= MediaPlayer.SURFACE_SCALES_COUNT)
                    nextIndex = 0;
                mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.values()[nextIndex]);
                return true;

            default:
                return false;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        super.onBackPressed();
        return true;
    }
}
