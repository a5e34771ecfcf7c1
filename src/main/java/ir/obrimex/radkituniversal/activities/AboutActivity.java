/*
 * Shows the app name and the installed version on a screen with a toolbar whose Up arrow acts like
 * Back. The background image depends on the orientation at creation.
 */
package ir.obrimex.radkituniversal.activities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.obrimex.radkituniversal.R;

/**
 * Shows the app's name and its version name from the PackageManager. Started by SettingsFragment
 * with no extras.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The font interceptor is registered before setContentView, so the views inflated there
        // get the default font. The base context was already wrapped in attachBaseContext.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.about_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.settings_about));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TextView textAppName = findViewById(R.id.text_app_name);
        textAppName.setText(R.string.app_name);

        // An unknown or missing version name is shown as a dash.
        String versionName = null;
        try {
            // Flags 0 asks for the basic package info only, which already includes versionName.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView textVersion = findViewById(R.id.text_app_version);
        textVersion.setText(getString(R.string.about_version, versionName != null ? versionName : "-"));

        View rootView = findViewById(R.id.root_layout);
        // The background is chosen once here, so after a rotation the other image appears only
        // when the activity is created again.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootView.setBackgroundResource(R.drawable.back_10b_light_land);
        } else {
            rootView.setBackgroundResource(R.drawable.back_10b_light);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Goes back to whatever screen started this one, as the Back key would, rather than to a
        // declared parent. Returning true tells the toolbar the Up press is handled.
        super.onBackPressed();
        return true;
    }
}
