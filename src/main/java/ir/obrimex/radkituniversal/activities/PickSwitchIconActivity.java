/*
 * Lets the user choose an icon for a switch, either from 32 bundled icon names shown in a
 * three-column grid or from a cropped camera or gallery image saved to a PNG. The caller must pass
 * the switch index under SELECTED_ITEM_KEY; every choice ends in saveIcon, which returns that
 * index with the icon name and finishes. The floating button checks camera permission before
 * launching the cropper, and the crop launcher registered in onCreate scales and saves the image
 * before handing back its file name.
 */
package ir.obrimex.radkituniversal.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.adapters.IconPickerViewAdapter;
import ir.obrimex.radkituniversal.utils.BitmapUtil;

import java.util.ArrayList;

public class PickSwitchIconActivity extends AppCompatActivity {

    /**
     * Extra key used both to receive the switch index from the caller and to echo it back in the
     * result.
     */
    public static final String SELECTED_ITEM_KEY = "SELECTED_ITEM_KEY";
    /**
     * Result extra holding either a bundled icon name or the file name of a saved custom PNG.
     */
    public static final String SELECTED_ICON_NAME = "SELECTED_ICON_NAME";
    private final static int MY_CAMERA_REQUEST_CODE = 100;

    /**
     * Index read from the launching intent and returned unchanged, so the caller knows which
     * switch the icon belongs to.
     */
    private int mSelectedItem;
    /**
     * Crop launcher registered in setupImageCropper; pickImage uses it, so registration must
     * happen first.
     */
    private ActivityResultLauncher<CropImageContractOptions> mCropImage;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Configured before setContentView so views inflated from the layout pick up the default
        // font.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        setContentView(R.layout.activity_switches_icons);

        //setup Toolbar
        setSupportActionBar(findViewById(R.id.add_switches_toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.activity_select_switch_icon));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Bundle args = getIntent().getExtras();
        // Without extras the method returns before wiring the button, grid, cropper and
        // background, leaving only the toolbar working.
        if (args == null) return;

        mSelectedItem = args.getInt(SELECTED_ITEM_KEY);

        FloatingActionButton fabAddSwitch = findViewById(R.id.add_fab);
        fabAddSwitch.setImageResource(R.drawable.ic_baseline_image_search_green_24);
        // The camera permission is checked first; when it is missing the request result arrives in
        // onRequestPermissionsResult, which launches the picker only if it was granted.
        fabAddSwitch.setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
            } else {
                pickImage();
            }
        });

        // setup Recycler View for selecting an icon
        RecyclerView recyclerViewIcons = findViewById(R.id.recycler_view_icons);
        recyclerViewIcons.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 3);
        recyclerViewIcons.setLayoutManager(layoutManager);

        ArrayList<String> icons = new ArrayList<>();
        // Builds "switch_icon_1" through "switch_icon_32"; the adapter receives these names and
        // reports the tapped one back through IconPicked.
        for (int i = 1; i <= 32; i++) icons.add("switch_icon_" + i);

        IconPickerViewAdapter adapter = new IconPickerViewAdapter(getApplicationContext(), icons, new IconPicked());
        recyclerViewIcons.setAdapter(adapter);

        // The launcher must be registered during onCreate, because the activity result API rejects
        // registration once the activity has started.
        setupImageCropper();
        setupBackground();
    }
    private void setupBackground() {
        View rootLayout = findViewById(R.id.root_layout);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootLayout.setBackgroundResource(R.drawable.back_10b_light_land);
        } else {
            rootLayout.setBackgroundResource(R.drawable.back_10b_light);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_CAMERA_REQUEST_CODE) {
            // An empty grant array, as happens when the request is interrupted, is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage();
            } else {
                Toast.makeText(this, "برای انتخاب آیکن مجوز دسترسی به دوربین نیاز است", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Adapter callback that returns the tapped bundled icon name straight away; the position
     * argument is ignored.
     */
    public class IconPicked implements IconPickerViewAdapter.PickIconListener {
        @Override
        public void onCLickListener(String icon, int pos) {
            saveIcon(icon);
        }
    }

    private void setupImageCropper() {
        mCropImage = registerForActivityResult(new CropImageContract(), result -> {
            if (result.isSuccessful()) {
                // Requests the cropped result as a file path and decodes it into a bitmap.
                Bitmap bitmap = BitmapFactory.decodeFile(result.getUriFilePath(getApplicationContext(), true));
                // Scale wide images down to 200px width, keeping the aspect ratio
                if (bitmap.getWidth() > 200) {
                    // Only images wider than 200 pixels are scaled, keeping the aspect ratio: an
                    // 800 by 704 crop becomes 200 by 176, since 704 times 200/800 is 176.
                    bitmap = Bitmap.createScaledBitmap(bitmap, 200, (int) (bitmap.getHeight() * (200.0 / bitmap.getWidth())), true);
                }
                // Names the file with the current time in whole seconds, giving names like
                // custom_switch_icon_<seconds>.png.
                String fileName = "custom_switch_icon_" + (System.currentTimeMillis() / 1000) + ".png";
                BitmapUtil.saveBitmap(getApplicationContext(), bitmap, fileName);
                // The returned name is the saved file's name rather than a bundled icon name, so
                // the caller has to handle both kinds.
                saveIcon(fileName);
            }
        });
    }

    private void pickImage() {
        if (getApplicationContext() == null) return;
        CropImageOptions options = new CropImageOptions();
        options.imageSourceIncludeGallery = true;
        options.imageSourceIncludeCamera = true;
        options.aspectRatioX = 50;
        options.aspectRatioY = 44;
        options.fixAspectRatio = true;
        // A null source URI lets the cropper show its own gallery and camera choice, as enabled
        // above; the fixed 50:44 ratio is enforced during cropping.
        CropImageContractOptions contractOptions = new CropImageContractOptions(null, options);
        mCropImage.launch(contractOptions);
    }


    /**
     * Returns RESULT_OK with the switch index and the chosen icon name and closes the activity;
     * both pick paths end here.
     */
    private void saveIcon(String pickedIcon) {
        Intent result = new Intent();
        result.putExtra(SELECTED_ITEM_KEY, mSelectedItem);
        result.putExtra(SELECTED_ICON_NAME, pickedIcon);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Sets a cancelled result before going back, so the caller receives no icon when the user
        // leaves through the up button.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
        return true;
    }

}
