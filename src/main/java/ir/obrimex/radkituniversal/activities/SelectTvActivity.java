/*
 * Lets the user pick one key of a stored television remote and hands it back to the caller as
 * JSON. onCreate reads a room and an appliance index from the intent and looks up the Television
 * through DataProvider. setupView then binds the remote's image buttons and records each button's
 * tag and image name, and updateView dims any key the appliance lacks. A shared click listener
 * looks up the tapped key by its view tag, writes the image name onto it, serializes it with Gson
 * and finishes with RESULT_OK; keys with no stored IrButton only show a toast. A separate button
 * fades a number pad in and out, tracking its state in a flag.
 */
package ir.obrimex.radkituniversal.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.model.appliances.IrButton;
import ir.obrimex.radkituniversal.model.appliances.Television;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectTvActivity extends AppCompatActivity {

    /**
     * Key under which the chosen IrButton is returned as a JSON string in the result intent.
     */
    public static final String EXTRA_OUTPUT_INFO = "ir.obrimex.radkituniversal.SelectTvActivity.EXTRA_SCENARIO_COMMAND";
    /**
     * Key for the appliance's position within the room; onCreate reads it with a default of -1, so
     * an absent extra leaves mAppliance unset.
     */
    public static final String EXTRA_APPLIANCE_INDEX = "ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX";
    public static final String EXTRA_ROOM_INDEX = "ir.obrimex.radkituniversal.SelectSwitchActivity.EXTRA_ROOM_INDEX";
    /**
     * Television whose keys are offered; assigned in onCreate only when both indices are
     * non-negative, then read by updateView and the key listener.
     */
    private Television mAppliance;
    /**
     * Every IR key view whose alpha updateView sets; the number pad toggle is not in it.
     */
    private List<View> mAllButtons;
    /**
     * Maps each key's view tag to the image name stored on the IrButton when it is picked; a
     * duplicate tag would overwrite the earlier entry.
     */
    private Map<String, String> mButtonIdImage;
    /**
     * Records whether the number pad was last faded in; it flips at click time, not when the
     * animation ends.
     */
    private boolean isNumPadTop = false;
    private LinearLayout layoutRoot;
    private RelativeLayout layoutNumbers;
    private Animation fadeIn, fadeOut;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump interceptors, such as the font one set up in
        // onCreate, act on views this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Installs the global ViewPump with a Calligraphy interceptor that applies a default font
        // and honours the fontPath attribute; it must run before setContentView so the layout
        // inflated next picks it up.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        setContentView(R.layout.activity_select_tv);

        Toolbar toolbar = (Toolbar) findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.activity_select_switch));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        DataProvider homeDataProvider = DataProvider.getInstance(this);
        Intent inputIntent = getIntent();
        // -1 marks a missing index: a caller that sends only the room index gets appliance_idx -1,
        // and no lookup is done.
        int room_index = inputIntent.getIntExtra(EXTRA_ROOM_INDEX, -1);
        int appliance_idx = inputIntent.getIntExtra(EXTRA_APPLIANCE_INDEX, -1);
        if (room_index > -1 && appliance_idx > -1) {
            // The appliance is cast to Television, so the stored appliance at this position must
            // be a television.
            mAppliance = (Television) homeDataProvider.getHome().getRoom(room_index).getAppliance(appliance_idx);
        }

        // The list must exist before setupView, which fills it and then calls updateView, which
        // iterates it.
        mAllButtons = new ArrayList<>();
        setupBackground();
        setupView();

    }

    /**
     * Picks the landscape or portrait background for the root view from the current
     * configuration's orientation.
     */
    private void setupBackground() {
        View back = findViewById(R.id.relative);
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            back.setBackgroundResource(R.drawable.back_10b_light_land);
        } else {
            back.setBackgroundResource(R.drawable.back_10b_light);
        }
    }

    /**
     * Looks up every remote key, registers it in mAllButtons and mButtonIdImage, wires the
     * animations and listeners, then calls updateView; onCreate must have created mAllButtons
     * first.
     */
    private void setupView() {
        layoutRoot = (LinearLayout) findViewById(R.id.layout_root);
        ImageButton btn_input = (ImageButton) findViewById(R.id.btn_ir_input);
        ImageButton btn_power = (ImageButton) findViewById(R.id.btn_ir_power);
        ImageButton btn_mute = (ImageButton) findViewById(R.id.btn_ir_mute);
        ImageButton btn_ok = (ImageButton) findViewById(R.id.btn_ir_ok);
        ImageButton btn_up = (ImageButton) findViewById(R.id.btn_ir_up);
        ImageButton btn_left = (ImageButton) findViewById(R.id.btn_ir_left);
        ImageButton btn_right = (ImageButton) findViewById(R.id.btn_ir_right);
        ImageButton btn_down = (ImageButton) findViewById(R.id.btn_ir_down);
        ImageButton btn_vol_down = (ImageButton) findViewById(R.id.btn_ir_vol_down);
        ImageButton btn_vol_up = (ImageButton) findViewById(R.id.btn_ir_vol_up);
        ImageButton btn_ch_down = (ImageButton) findViewById(R.id.btn_ir_ch_down);
        ImageButton btn_ch_up = (ImageButton) findViewById(R.id.btn_ir_ch_up);
        ImageButton btn_back = (ImageButton) findViewById(R.id.btn_ir_back);
        ImageButton btn_nums = (ImageButton) findViewById(R.id.btn_ir_nums);
        ImageButton btn_menu = (ImageButton) findViewById(R.id.btn_ir_menu);
        ImageButton btn_0 = (ImageButton) findViewById(R.id.btn_ir_0);
        ImageButton btn_1 = (ImageButton) findViewById(R.id.btn_ir_1);
        ImageButton btn_2 = (ImageButton) findViewById(R.id.btn_ir_2);
        ImageButton btn_3 = (ImageButton) findViewById(R.id.btn_ir_3);
        ImageButton btn_4 = (ImageButton) findViewById(R.id.btn_ir_4);
        ImageButton btn_5 = (ImageButton) findViewById(R.id.btn_ir_5);
        ImageButton btn_6 = (ImageButton) findViewById(R.id.btn_ir_6);
        ImageButton btn_7 = (ImageButton) findViewById(R.id.btn_ir_7);
        ImageButton btn_8 = (ImageButton) findViewById(R.id.btn_ir_8);
        ImageButton btn_9 = (ImageButton) findViewById(R.id.btn_ir_9);
        ImageButton btn_list = (ImageButton) findViewById(R.id.btn_ir_list);
        ImageButton btn_exchange = (ImageButton) findViewById(R.id.btn_ir_exchange);

        // btn_nums is not added here, so updateView never changes its alpha.
        mAllButtons.add(btn_input);
        mAllButtons.add(btn_power);
        mAllButtons.add(btn_mute);
        mAllButtons.add(btn_ok);
        mAllButtons.add(btn_up);
        mAllButtons.add(btn_left);
        mAllButtons.add(btn_right);
        mAllButtons.add(btn_down);
        mAllButtons.add(btn_vol_down);
        mAllButtons.add(btn_vol_up);
        mAllButtons.add(btn_ch_down);
        mAllButtons.add(btn_ch_up);
        mAllButtons.add(btn_back);
        mAllButtons.add(btn_menu);
        mAllButtons.add(btn_0);
        mAllButtons.add(btn_1);
        mAllButtons.add(btn_2);
        mAllButtons.add(btn_3);
        mAllButtons.add(btn_4);
        mAllButtons.add(btn_5);
        mAllButtons.add(btn_6);
        mAllButtons.add(btn_7);
        mAllButtons.add(btn_8);
        mAllButtons.add(btn_9);
        mAllButtons.add(btn_list);
        mAllButtons.add(btn_exchange);


        mButtonIdImage = new HashMap<>();

        // Keys are the view tags from the layout, the same strings used to find IrButtons on the
        // appliance, so a button's tag and its map key must match.
        mButtonIdImage.put((String) btn_input.getTag(), "switch_xic_input");
        mButtonIdImage.put((String) btn_power.getTag(), "switch_xic_power");
        mButtonIdImage.put((String) btn_mute.getTag(), "switch_xic_mute");
        mButtonIdImage.put((String) btn_ok.getTag(), "switch_xic_ok");
        // The four direction keys share one image name, so the name written onto the returned
        // IrButton is the same for all four.
        mButtonIdImage.put((String) btn_up.getTag(), "switch_xic_dot");
        mButtonIdImage.put((String) btn_left.getTag(), "switch_xic_dot");
        mButtonIdImage.put((String) btn_right.getTag(), "switch_xic_dot");
        mButtonIdImage.put((String) btn_down.getTag(), "switch_xic_dot");
        mButtonIdImage.put((String) btn_vol_down.getTag(), "switch_xic_vol_down");
        mButtonIdImage.put((String) btn_vol_up.getTag(), "switch_xic_vol_up");
        mButtonIdImage.put((String) btn_ch_down.getTag(), "switch_xic_ch_down");
        mButtonIdImage.put((String) btn_ch_up.getTag(), "switch_xic_ch_up");
        mButtonIdImage.put((String) btn_back.getTag(), "switch_xic_return");
        mButtonIdImage.put((String) btn_menu.getTag(), "switch_xic_menu");
        mButtonIdImage.put((String) btn_0.getTag(), "switch_xic_num_0");
        mButtonIdImage.put((String) btn_1.getTag(), "switch_xic_num_1");
        mButtonIdImage.put((String) btn_2.getTag(), "switch_xic_num_2");
        mButtonIdImage.put((String) btn_3.getTag(), "switch_xic_num_3");
        mButtonIdImage.put((String) btn_4.getTag(), "switch_xic_num_4");
        mButtonIdImage.put((String) btn_5.getTag(), "switch_xic_num_5");
        mButtonIdImage.put((String) btn_6.getTag(), "switch_xic_num_6");
        mButtonIdImage.put((String) btn_7.getTag(), "switch_xic_num_7");
        mButtonIdImage.put((String) btn_8.getTag(), "switch_xic_num_8");
        mButtonIdImage.put((String) btn_9.getTag(), "switch_xic_num_9");
        mButtonIdImage.put((String) btn_list.getTag(), "switch_xic_list");
        mButtonIdImage.put((String) btn_exchange.getTag(), "switch_xic_exchange");

        layoutNumbers = (RelativeLayout) findViewById(R.id.layout_ir_numbers);
        fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fast_fade_out);
        fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fast_fade_in);

        // Hiding only at the end lets the fade play while the pad is still visible.
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                layoutNumbers.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // The pad becomes visible only once the fade-in has finished.
                layoutNumbers.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        btn_nums.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: starting from false, the first tap plays fadeIn and sets the flag true;
                // the second plays fadeOut and sets it false, leaving the pad invisible.
                if (isNumPadTop) {
                    layoutNumbers.startAnimation(fadeOut);
                } else {
                    layoutNumbers.startAnimation(fadeIn);
                }
                isNumPadTop = !isNumPadTop;
            }
        });

        // One listener instance serves all 26 keys and tells them apart by the clicked view's tag.
        IrButtonClick irButtonClick = new IrButtonClick();


        btn_input.setOnClickListener(irButtonClick);
        btn_power.setOnClickListener(irButtonClick);
        btn_mute.setOnClickListener(irButtonClick);
        btn_ok.setOnClickListener(irButtonClick);
        btn_up.setOnClickListener(irButtonClick);
        btn_left.setOnClickListener(irButtonClick);
        btn_right.setOnClickListener(irButtonClick);
        btn_down.setOnClickListener(irButtonClick);
        btn_vol_down.setOnClickListener(irButtonClick);
        btn_vol_up.setOnClickListener(irButtonClick);
        btn_ch_down.setOnClickListener(irButtonClick);
        btn_ch_up.setOnClickListener(irButtonClick);
        btn_back.setOnClickListener(irButtonClick);
        btn_menu.setOnClickListener(irButtonClick);
        btn_0.setOnClickListener(irButtonClick);
        btn_1.setOnClickListener(irButtonClick);
        btn_2.setOnClickListener(irButtonClick);
        btn_3.setOnClickListener(irButtonClick);
        btn_4.setOnClickListener(irButtonClick);
        btn_5.setOnClickListener(irButtonClick);
        btn_6.setOnClickListener(irButtonClick);
        btn_7.setOnClickListener(irButtonClick);
        btn_8.setOnClickListener(irButtonClick);
        btn_9.setOnClickListener(irButtonClick);
        btn_list.setOnClickListener(irButtonClick);
        btn_exchange.setOnClickListener(irButtonClick);

        updateView();
    }

    /**
     * Hides the whole remote when the appliance has no device. It then sets each key's drawable
     * alpha to 60 of 255 (about 24 percent opacity) for keys with no IrButton stored under their
     * tag, and to 255 for defined ones.
     */
    void updateView() {
        if (mAppliance.getDevice() == null) {

            layoutRoot.setVisibility(View.INVISIBLE);
        } else {
            layoutRoot.setVisibility(View.VISIBLE);
        }

        for (View v : mAllButtons) {
            if (mAppliance.getButton((String) v.getTag()) == null) {

                if (v instanceof ImageButton)
                    ((ImageButton) v).getDrawable().setAlpha(60);

            } else {

                if (v instanceof ImageButton)
                    ((ImageButton) v).getDrawable().setAlpha(255);
            }
        }
    }


    /**
     * Returning true shows the inflated menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ok_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The OK item never returns a result; it only shows a hint toast, since a result is sent
        // only when a key is tapped. Other items return false so default handling still applies,
        // including routing the home arrow to onSupportNavigateUp.
        int id = item.getItemId();

        if (id == R.id.item_ok) {
            Toast.makeText(this, "لطفا یکی از کلید\u200cها را انتخاب کنید", Toast.LENGTH_SHORT).show();
            return true;
        }

        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {

        // The result is set before onBackPressed finishes the activity, so the caller sees
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        onBackPressed();
        return true;
    }

    /**
     * Handles taps on every IR key and ends the activity with the chosen key, or keeps it open
     * when the key is undefined.
     */
    class IrButtonClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // def is the key tag, used both to find the image name and to find the IrButton on the
            // appliance.
            String def = (String) v.getTag();
            String drawable = mButtonIdImage.get(def);

            IrButton btn = mAppliance.getButton(def);

            if (btn != null) {
                // The image name is written onto the IrButton object obtained from getButton
                // before serialization, so the JSON carries it.
                btn.setButtonName(drawable);

                Gson gson = new Gson();
                String irButtonJson = gson.toJson(btn);

                Intent outputIntent = new Intent();

                outputIntent.putExtra(EXTRA_OUTPUT_INFO, irButtonJson);
                // The result is set before finish so the caller receives it with RESULT_OK.
                setResult(Activity.RESULT_OK, outputIntent);
                finish();
            } else {
                // Tapping a key with no stored IrButton (one that updateView dimmed) leaves the
                // activity open and only shows a toast.
                Toast.makeText(getApplicationContext(), "کلید تعریف نشده", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
