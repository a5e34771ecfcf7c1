/*
 * Shows the home screen as a tabbed pager with one page of appliances per room, and lets the user
 * add, rename and remove rooms, add appliances and set a room wallpaper. Home data comes from the
 * activity-scoped MainViewModel's home-root LiveData, and every change rebuilds all pages and
 * reselects the previous tab, whose index is kept in the fragment-scoped HomeViewModel. The
 * add-appliance overlay is a two-column grid shown with a circular reveal; picking a type opens a
 * name dialog, adds the appliance to the selected room and closes the overlay. The wallpaper flow
 * checks camera permission, launches the cropper, downscales the result to 480 px wide and saves
 * it as the selected room's wallpaper file.
 */
package ir.obrimex.radkituniversal.fragments;

import android.Manifest;
import android.animation.Animator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.google.android.material.tabs.TabLayout;

import ir.obrimex.radkituniversal.MainActivity;
import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.adapters.ApplianceChooseViewAdapter;
import ir.obrimex.radkituniversal.adapters.ViewPagerAdapter;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.dialogs.SimpleTextDialog;
import ir.obrimex.radkituniversal.model.HomeRoot;
import ir.obrimex.radkituniversal.model.Room;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.appliances.Appliance;
import ir.obrimex.radkituniversal.model.appliances.Camera;
import ir.obrimex.radkituniversal.model.appliances.CustomRemote;
import ir.obrimex.radkituniversal.model.appliances.Dimmer;
import ir.obrimex.radkituniversal.model.appliances.FanCoil;
import ir.obrimex.radkituniversal.model.appliances.Humidity;
import ir.obrimex.radkituniversal.model.appliances.Inputs;
import ir.obrimex.radkituniversal.model.appliances.PowerPlant;
import ir.obrimex.radkituniversal.model.appliances.Rgb;
import ir.obrimex.radkituniversal.model.appliances.SwitchRemote;
import ir.obrimex.radkituniversal.model.appliances.SwitchScenario;
import ir.obrimex.radkituniversal.model.appliances.Switches;
import ir.obrimex.radkituniversal.model.appliances.Television;
import ir.obrimex.radkituniversal.model.appliances.Thermostat;
import ir.obrimex.radkituniversal.utils.BitmapUtil;
import ir.obrimex.radkituniversal.utils.Constants;
import ir.obrimex.radkituniversal.utils.FontAwareTabLayout;
import ir.obrimex.radkituniversal.viewmodels.HomeViewModel;
import ir.obrimex.radkituniversal.viewmodels.MainViewModel;

import java.util.List;

public class HomeFragment extends Fragment {

    /**
     * Used as the log tag and as the fragment tag of the rename dialog.
     */
    private static final String TAG = "HomeFragment";
    /**
     * Matched in onRequestPermissionsResult to pick out the answer to the camera request made from
     * the edit-appearance menu item.
     */
    private static final int MY_CAMERA_REQUEST_CODE = 100;
    /**
     * Scoped to the activity, so it is shared with other fragments of the same activity; supplies
     * the home-root LiveData, the repository and the navigation-view visibility.
     */
    MainViewModel mMainModel;

    /**
     * Scoped to this fragment; holds the selected room index and performs the room and appliance
     * edits.
     */
    HomeViewModel mModel;
    ImageView imageViewHomePoster;
    private ViewPagerAdapter mAdapter;

    /**
     * layoutMain, layoutButtons and layoutContent are all set to the same view in onCreateView, so
     * the reveal geometry and the visibility changes all act on one layout.
     */
    RelativeLayout layoutMain;
    RelativeLayout layoutButtons; // layout select appliance
    RelativeLayout layoutContent;

    /**
     * True from the start of the open animation until the start of the close animation; it is
     * flipped when an animation starts, not when it ends.
     */
    boolean isOpen = false;
    /**
     * Kept so the overlay can hide and show menu items; null until onCreateOptionsMenu has run.
     */
    Menu mOptionMenu;
    /**
     * Registered in onCreate and launched later from pickImage.
     */
    private ActivityResultLauncher<CropImageContractOptions> mCropImage;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);
        mMainModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
        mModel = ViewModelProviders.of(this).get(HomeViewModel.class);

        // Gives HomeViewModel the repository exposed by the activity model; this must happen
        // before onCreateView, which reads and writes the selected room index.
        mModel.init(mMainModel.exposeRepository());

        // registerForActivityResult has to be called before the fragment is started, which is why
        // the launcher is created here rather than when an image is picked.
        setupImageCropper();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        imageViewHomePoster = v.findViewById(R.id.home_poster);

        // The three layout fields alias this one view; see the field comment.
        layoutMain = v.findViewById(R.id.layout_add_appliance);
        layoutButtons = layoutMain;
        layoutContent = layoutMain;

        setupApplianceChooseLayout(v);

        FontAwareTabLayout tabs = v.findViewById(R.id.home_tab);
        ViewPager viewPager = v.findViewById(R.id.home_view_pager);
        // The child fragment manager is used because each page is a nested AppliancesFragment.
        mAdapter = new ViewPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(mAdapter);
        // With autoRefresh set to true, the tabs are rebuilt from the adapter's page titles
        // whenever the adapter notifies a change, which the rename flow relies on.
        tabs.setupWithViewPager(viewPager, true);

        // Every tab change stores the new index in HomeViewModel; when custom posters are on, the
        // poster switches to that room's wallpaper file.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(TAG, "onTabSelected: " + tab.getPosition());
                mModel.setSelectedRoomIndex(tab.getPosition());
                if(getContext() != null) {
                    if (Settings.isCustomBackPoster(getContext())) {
                        // Cleared first so the previous room's image is not left on screen while
                        // the new one loads in the background.
                        imageViewHomePoster.setImageDrawable(null);
                        BitmapUtil.loadToImageViewAsync(mMainModel.getHomeRoot().getValue().getRoom(tab.getPosition()).getWallpaper(), imageViewHomePoster);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Seeds the stored index from whichever tab is selected at this point, before the first
        // home data arrives.
        mModel.setSelectedRoomIndex(tabs.getSelectedTabPosition());

        // Observed with the view lifecycle owner, so the observer is dropped when the view is
        // destroyed and attached again with the next view.
        mMainModel.getHomeRoot().observe(getViewLifecycleOwner(), new Observer<HomeRoot>() {
            @Override
            public void onChanged(@Nullable HomeRoot homeRoot) {
                if(homeRoot == null) return;

                // Read before the rebuild, because rebuilding and selecting tabs fires
                // onTabSelected, which overwrites the stored index.
                int lastSelectedRoom = (mModel.getSelectedRoomIndex() != null
                        ? mModel.getSelectedRoomIndex().getValue()
                        : 0);

                List<Room> roomList = homeRoot.getAllRooms();
                // Pages are rebuilt from scratch on every change; each new page is given its room
                // index i and that room's appliance list.
                mAdapter.removeAll();

                for (int i = 0; i < roomList.size(); i++) {
                    Room room = roomList.get(i);
                    AppliancesFragment appliancesFragment = new AppliancesFragment();
                    appliancesFragment.setAppliances(i, room.getAllAppliances());
                    mAdapter.addFragment(appliancesFragment, room.getName());
                }

                mAdapter.notifyDataSetChanged();
                // Setting the adapter again makes the pager repopulate its pages from the rebuilt
                // list.
                viewPager.setAdapter(mAdapter);

                // Clamps the old index to the new tab count: with index 2 remembered and only 2
                // tabs left, tab 1 is selected; with 3 or more tabs, tab 2 is kept.
                int selectedTab = (lastSelectedRoom >= tabs.getTabCount()
                        ? tabs.getTabCount() - 1
                        : lastSelectedRoom);

                // TabLayout.getTabAt returns null for an index out of range, such as -1 when there
                // are no rooms, hence the null check.
                TabLayout.Tab currentTab = tabs.getTabAt(selectedTab);

                if(currentTab != null) {
                    currentTab.select();
                }

                tabs.getTabAt(mModel.getSelectedRoomIndex().getValue());

                // Tab views are recreated on each rebuild, so the long-press menus are attached
                // again every time; position is a final copy so each lambda keeps its own tab
                // index.
                for (int i = 0; i < tabs.getTabCount(); i++) {
                    final int position = i;
                    tabs.getTabAt(i).view.setOnLongClickListener(view -> {
                        PopupMenu pmRoom = new PopupMenu(getContext(), view);
                        pmRoom.inflate(R.menu.room_menu);

                        pmRoom.setOnMenuItemClickListener(item -> {
                            switch(item.getItemId()) {
                                case R.id.item_rename:

                                    // The room is looked up by tab position in DataProvider's
                                    // home, and renameRoomDialog edits that object directly.
                                    renameRoomDialog(DataProvider.getInstance(getContext()).getHome().getRoom(position), position);

                                    break;
                            }

                            return false;
                        });

                        pmRoom.show();
                        // Returning true consumes the long press so the tab is not also treated as
                        // a plain click.
                        return true;
                    });
                }
            }
        });

        return v;
    }

    /**
     * On a positive click the trimmed name is applied; an empty or whitespace-only name is ignored
     * and the dialog's negative button does nothing.
     */
    private void renameRoomDialog(Room room, int pos) {
        SimpleTextDialog dialog = SimpleTextDialog.newInstance("", getString(R.string.dialog_title_room_name));

        dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {
                String name = dialog.getText().trim();
                if(name.isEmpty()) return;
                room.setName(name);

                // Only the page title changes here; the pages are not rebuilt, and the autoRefresh
                // tab setup redraws the tab text after the notify.
                mAdapter.setPageTitle(pos, name);
                mAdapter.notifyDataSetChanged();

                // The rename is written to the Room object and saved through DataProvider, not
                // through HomeViewModel.
                DataProvider.getInstance(getContext()).saveHome();
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {

            }
        });

        if(getFragmentManager() != null) {
            dialog.show(getParentFragmentManager(), TAG);
        }
    }


    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The items are only added in admin view, but mOptionMenu is stored either way.
        if(Settings.isAdminViewEnabled(getContext())) {
            inflater.inflate(R.menu.home_menu, menu);
        }

        mOptionMenu = menu;

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Returns true for the four handled items and false for others, so other menu handlers can
        // still receive them.
        switch(item.getItemId()) {
            case R.id.item_add_room:
                addRoomDialog();
                return true;
            case R.id.item_add_appliance:
                // The overlay opens only when at least one room exists, because every new
                // appliance is added to the selected room; otherwise a short toast is shown.
                if(mMainModel.getHomeRoot().getValue().getAllRooms().size() > 0) {
                    revealAddApplianceLayout();
                } else {
                    Toast.makeText(getContext(), "اتاقی وجود ندارد", Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.item_remove_room:
                // Removes the room of the selected tab; nothing happens when no index has been
                // stored.
                Integer value = mModel.getSelectedRoomIndex().getValue();
                if(value != null) {
                    removeRoomDialog(value);
                }
                return true;
            case R.id.item_edit_appearance:
                // The cropper is set up to offer the camera as a source, so camera permission is
                // requested first; if it is already granted the picker opens at once.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[] {Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
                } else {
                    pickImage();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_CAMERA_REQUEST_CODE) {
            // grantResults can be empty when the request is interrupted, so its length is checked
            // before reading the first entry.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage();
            } else {
                Toast.makeText(getContext(), "برای انتخاب تصویر مجوز دسترسی به دوربین نیاز است", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Both dialog buttons share one listener, which switches on the button id; only the positive
     * button changes anything.
     */
    private void removeRoomDialog(final int roomIndex) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:

                        // After the room is removed, the activity is finished and started again
                        // with its own intent, so every screen reloads the data.
                        mModel.removeRoom(roomIndex);

                        // init activity again to reload data

                        MainActivity act = (MainActivity) getActivity();

                        if(act != null) {
                            // The activity's force-close flag is set to false before the activity
                            // is finished.
                            act.setShouldForceClose(false);
                            Intent intent = act.getIntent();
                            getActivity().finish();
                            startActivity(intent);
                        }

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.remove_room_confirm))
                .setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener)
                .show();
    }

    /**
     * Adds a room with the trimmed, non-empty name through HomeViewModel; the pager is not touched
     * here, since pages are only rebuilt by the home-root observer.
     */
    private void addRoomDialog() {
        SimpleTextDialog dialog = SimpleTextDialog.newInstance("", getString(R.string.dialog_title_room_name));

        dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {
                String name = dialog.getText().trim();
                if(name.isEmpty()) return;
                Room room = new Room(name);
                mModel.addRoom(room);
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {

            }
        });

        if(getFragmentManager() != null) {
            dialog.show(getFragmentManager(), getTag());
        }
    }

    private void setupImageCropper() {
        // Runs when the cropper returns; a failed or cancelled crop leaves the wallpaper and
        // settings unchanged.
        mCropImage = registerForActivityResult(new CropImageContract(), result -> {
            if (result.isSuccessful()) {
                // The result can arrive while the fragment has no context, and the file path,
                // saving and settings all need one.
                if(getContext() == null) return;

                Bitmap uncompressedBitmap = BitmapFactory.decodeFile(result.getUriFilePath(getContext(), true));

                // resize before storing
                int maxWidth = 480;
                // Only wider images are scaled, keeping the aspect ratio: a 1080x1920 crop gives a
                // ratio of 480/1080 ≈ 0.444 and a height of (int) 853.3 = 853, so 480x853; an
                // image 480 px wide or narrower is kept as is.
                if(uncompressedBitmap.getWidth() > maxWidth) {

                    double ratio = (double)maxWidth / (double)uncompressedBitmap.getWidth();
                    int maxHeight = (int) (uncompressedBitmap.getHeight() * ratio);

                    // The final argument turns on filtering for a smoother downscale.
                    uncompressedBitmap = Bitmap.createScaledBitmap(uncompressedBitmap, maxWidth, maxHeight, true);
                }

                // The file name comes from the room index, e.g. index 2 gives "r2_bg.png", so
                // picking again for the same room overwrites its earlier file.
                int selectedRoomIndex = mModel.getSelectedRoomIndex().getValue();
                String fileName = "r" + selectedRoomIndex + "_bg.png";
                // The wallpaper name is stored on the room and the home is saved before the bitmap
                // file itself is written.
                mMainModel.getHomeRoot().getValue().getRoom(selectedRoomIndex).setWallpaper(fileName);
                DataProvider.getInstance(getContext()).saveHome();

                imageViewHomePoster.setImageBitmap(uncompressedBitmap);

                BitmapUtil.saveBitmap(getContext(), uncompressedBitmap, fileName);

                // Turning this on makes tab changes load each room's wallpaper into the poster.
                Settings.setCustomBackPoster(getContext(), true);

                //  generate static background file
                Bitmap staticBackground = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.home_back);
                // The bundled home_back drawable is scaled with the same 480 px rule and saved as
                // "back_poster.png".
                if(staticBackground.getWidth() > maxWidth) {
                    double ratio = (double)maxWidth / (double)staticBackground.getWidth();
                    int maxHeight = (int) (staticBackground.getHeight() * ratio);
                    staticBackground = Bitmap.createScaledBitmap(staticBackground, maxWidth, maxHeight, true);
                }

                BitmapUtil.saveBitmap(getContext(), staticBackground, "back_poster.png");

            }
        });
    }

    /**
     * Opens the cropper with both gallery and camera offered; no source URI is passed, so the user
     * chooses the image.
     */
    private void pickImage() {
        if(getContext() == null) return;
        CropImageOptions cropImageOptions = new CropImageOptions();
        cropImageOptions.imageSourceIncludeGallery = true;
        cropImageOptions.imageSourceIncludeCamera = true;
        CropImageContractOptions cropImageContractOptions = new CropImageContractOptions(null, cropImageOptions);
        mCropImage.launch(cropImageContractOptions);
    }

    /**
     * Every add-appliance dialog below follows this pattern: ask for a name, ignore it if it is
     * blank after trimming, otherwise create the appliance and add it to the room at the stored
     * selected index.
     */
    private void addThermostatDialog() {
        SimpleTextDialog dialog = SimpleTextDialog.newInstance("", getString(R.string.dialog_title_thermostat_name));

        dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {
                String name = dialog.getText().trim();
                if(name.isEmpty()) {
                    return;
                }
                Thermostat thermostat = new Thermostat(name);
                mModel.addAppliance(mModel.getSelectedRoomIndex().getValue(), thermostat);
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {

            }
        });

        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), getTag());
        }
    }

    /**
     * Same flow as the thermostat dialog, creating a FanCoil.
     */
    private void addFanCoilDialog() {
        SimpleTextDialog dialog = SimpleTextDialog.newInstance("", getString(R.string.dialog_title_fan_coil_name));

        dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {
                String name = dialog.getText().trim();
                if(name.isEmpty()) {
                    return;
                }
                FanCoil fanCoil = new FanCoil(name);
                mModel.addAppliance(mModel.getSelectedRoomIndex().getValue(), fanCoil);
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {

            }
        });

        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), getTag());
        }
    }

    /**
     * Same flow, creating a Humidity appliance.
     */
    private void addHumidityDialog() {
        SimpleTextDialog dialog = SimpleTextDialog.newInstance("", getString(R.string.dialog_title_humidity_name));

        dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {
                String name = dialog.getText().trim();
                if(name.isEmpty()) {
                    return;
                }
                Humidity humidity = new Humidity(name);
                mModel.addAppliance(mModel.getSelectedRoomIndex().getValue(), humidity);
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {

            }
        });

        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), getTag());
        }
    }


    /**
     * Same flow, creating a PowerPlant.
     */
    private void addPowerPlantDialog() {
        SimpleTextDialog dialog = SimpleTextDialog.newInstance("", getString(R.string.dialog_title_power_plant_name));

        dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {
                String name = dialog.getText().trim();
                if(name.isEmpty()) {
                    return;
                }
                PowerPlant powerPlant = new PowerPlant(name);
                mModel.addAppliance(mModel.getSelectedRoomIndex().getValue(), powerPlant);
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {

            }
        });

        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), getTag());
        }
    }


    /**
     * Same flow, creating a Dimmer.
     */
    private void addDimmerDialog() {
        SimpleTextDialog dialog = SimpleTextDialog.newInstance("", getString(R.string.dialog_title_dimmer_name));

        dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {
                String name = dialog.getText().trim();
                if(name.isEmpty()) {
                    return;
                }
                Dimmer dimmer = new Dimmer(name);
                mModel.addAppliance(mModel.getSelectedRoomIndex().getValue(), dimmer);
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {

            }
        });

        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), getTag());
        }
    }

    /**
     * Same flow, creating an Rgb appliance.
     */
    private void addRgbDialog() {
        SimpleTextDialog dialog = SimpleTextDialog.newInstance("", getString(R.string.dialog_title_rgb_name));

        dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {
                String name = dialog.getText().trim();
                if(name.isEmpty()) {
                    return;
                }
                Rgb rgb = new Rgb(name);
                mModel.addAppliance(mModel.getSelectedRoomIndex().getValue(), rgb);
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {

            }
        });

        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), getTag());
        }
    }


    /**
     * Same flow, creating a Television.
     */
    private void addTvDialog() {
        SimpleTextDialog dialog = SimpleTextDialog.newInstance("", getString(R.string.dialog_title_tv_name));

        dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {
                String name = dialog.getText().trim();
                if(name.isEmpty()) {
                    return;
                }
                Television television = new Television(name);
                mModel.addAppliance(mModel.getSelectedRoomIndex().getValue(), television);
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {

            }
        });

        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), getTag());
        }
    }


    /**
     * Same flow, creating a CustomRemote.
     */
    private void addCustomDialog() {
        SimpleTextDialog dialog = SimpleTextDialog.newInstance("", getString(R.string.dialog_title_custom_remote_name));

        dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {
                String name = dialog.getText().trim();
                if(name.isEmpty()) {
                    return;
                }
                CustomRemote remote = new CustomRemote(name);
                mModel.addAppliance(mModel.getSelectedRoomIndex().getValue(), remote);
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {

            }
        });

        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), getTag());
        }
    }


    /**
     * Same flow, creating a SwitchRemote.
     */
    private void addSwitchRemoteDialog() {
        SimpleTextDialog dialog = SimpleTextDialog.newInstance("", getString(R.string.dialog_title_switch_remote_name));

        dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {
                String name = dialog.getText().trim();
                if(name.isEmpty()) {
                    return;
                }
                SwitchRemote remote = new SwitchRemote(name);
                mModel.addAppliance(mModel.getSelectedRoomIndex().getValue(), remote);
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {

            }
        });

        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), getTag());
        }
    }


    /**
     * Same flow, creating a Camera.
     */
    private void addCameraDialog() {
        SimpleTextDialog dialog = SimpleTextDialog.newInstance("", getString(R.string.dialog_title_switch_camera_name));

        dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {
                String name = dialog.getText().trim();
                if(name.isEmpty()) {
                    return;
                }
                Camera camera = new Camera(name);
                mModel.addAppliance(mModel.getSelectedRoomIndex().getValue(), camera);
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {

            }
        });

        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), getTag());
        }
    }


    /**
     * Same flow, creating a Switches appliance.
     */
    private void addSwitchDialog() {
        SimpleTextDialog dialog = SimpleTextDialog.newInstance("", getString(R.string.dialog_title_switch_name));

        dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {
                String name = dialog.getText().trim();
                if(name.isEmpty()) {
                    return;
                }
                Switches s = new Switches(name);
                mModel.addAppliance(mModel.getSelectedRoomIndex().getValue(), s);
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {

            }
        });

        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), getTag());
        }
    }

    /**
     * Same flow, creating an Inputs appliance, with the dialog title taken from the switch-name
     * string.
     */
    private void addInputsDialog() {
        SimpleTextDialog dialog = SimpleTextDialog.newInstance("", getString(R.string.dialog_title_switch_name));

        dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {
                String name = dialog.getText().trim();
                if(name.isEmpty()) {
                    return;
                }
                Inputs s = new Inputs(name);
                mModel.addAppliance(mModel.getSelectedRoomIndex().getValue(), s);
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {

            }
        });

        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), getTag());
        }
    }

    /**
     * Same flow, creating a SwitchScenario.
     */
    private void addSwitchScenarioDialog() {
        SimpleTextDialog dialog = SimpleTextDialog.newInstance("", getString(R.string.dialog_title_switch_scenario_name));

        dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {
                String name = dialog.getText().trim();
                if(name.isEmpty()) {
                    return;
                }

                SwitchScenario s = new SwitchScenario(name);
                mModel.addAppliance(mModel.getSelectedRoomIndex().getValue(), s);
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {

            }
        });

        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), getTag());
        }
    }

    private void setupApplianceChooseLayout(View rootView) {
        // The grid shows template appliances from Constants; the chosen item is used only for its
        // runtime type, which selects the name dialog to open.
        List<Appliance> applianceList = Constants.ApplianceChooseListProvider.getChooseAppliances();

        RecyclerView applianceRecyclerView = rootView.findViewById(R.id.recycler_view_choose_appliances);
        applianceRecyclerView.setHasFixedSize(true);
        // Two columns.
        applianceRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        RecyclerView.Adapter applianceViewAdapter = new ApplianceChooseViewAdapter(getContext(), applianceList);
        applianceRecyclerView.setAdapter(applianceViewAdapter);
        ((ApplianceChooseViewAdapter) applianceViewAdapter).setOnChooseApplianceListener((appliance, position) -> {
            // The instanceof checks are tried in order and the first match wins, so if one of
            // these classes extends another, the subclass must be tested first.
            if(appliance instanceof Switches) {
                addSwitchDialog();
            } else if(appliance instanceof SwitchScenario) {
                addSwitchScenarioDialog();
            } else if(appliance instanceof Thermostat) {
                addThermostatDialog();
            } else if(appliance instanceof FanCoil) {
                addFanCoilDialog();
            } else if(appliance instanceof Humidity) {
                addHumidityDialog();
            } else if(appliance instanceof PowerPlant) {
                addPowerPlantDialog();
            } else if(appliance instanceof Dimmer) {
                addDimmerDialog();
            } else if(appliance instanceof Rgb) {
                addRgbDialog();
            } else if(appliance instanceof Television) {
                addTvDialog();
            } else if(appliance instanceof CustomRemote) {
                addCustomDialog();
            } else if(appliance instanceof SwitchRemote) {
                addSwitchRemoteDialog();
            } else if(appliance instanceof Camera) {
                addCameraDialog();
            } else if(appliance instanceof Inputs) {
                addInputsDialog();
            } else {
                // An unknown type returns early and leaves the overlay open; every known type
                // closes it after its dialog is shown.
                return;
            }

            // hide select appliance layout
            revealAddApplianceLayout();
        });
    }


    /**
     * Reports isOpen, which becomes true when the open animation starts and false when the close
     * animation starts.
     */
    public boolean isSelectAppliancesLayoutOpen() {
        return isOpen;
    }

    /**
     * Always toggles the overlay and returns true, so if the overlay is closed this call opens it.
     */
    public boolean onSupportNavigateUp() {
        revealAddApplianceLayout();
        return true;
    }

    /**
     * Toggles the overlay with a circular reveal anchored at the layout's top-right corner.
     */
    private void revealAddApplianceLayout() {

        if (!isOpen) {

            // get the center for the clipping circle
            int cx = layoutContent.getRight();
            int cy = layoutContent.getTop();

            // get the final radius for the clipping circle
            int finalRadius = (int) Math.hypot(layoutMain.getWidth(), layoutMain.getHeight());

            Animator anim =
                    ViewAnimationUtils.createCircularReveal(layoutButtons, cx, cy, 0, finalRadius);

            // make the view visible and start the animation
            setupViewAddAppliancesRevealed(true);
            anim.start();

            isOpen = true;

        } else {

            // get the center for the clipping circle
            int cx = layoutButtons.getRight();
            int cy = layoutButtons.getTop();

            // get the initial radius for the clipping circle
            int initialRadius = Math.max(layoutContent.getWidth(), layoutContent.getHeight());

            // create the animation (the final radius is zero)
            Animator anim = ViewAnimationUtils.createCircularReveal(layoutButtons, cx, cy, initialRadius, 0);

            // make the view invisible when the animation is done
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Hidden only when the shrink finishes, so the closing animation stays
                    // visible.
                    setupViewAddAppliancesRevealed(false);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            // start the animation
            anim.start();
            // Cleared at once rather than at the end, so a second call during the close starts an
            // open animation.
            isOpen = false;

        }
    }

    /**
     * Opening hides the navigation view through MainViewModel and turns on the action bar's up
     * arrow, so up navigation can close the overlay; closing undoes both and restores the action
     * bar color.
     */
    private void setupViewAddAppliancesRevealed(Boolean reveal) {
        if(reveal) {
            layoutButtons.setVisibility(View.VISIBLE);
            mMainModel.setNavigationViewVisibility(false);
            ((MainActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xffffff));
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            layoutButtons.setVisibility(View.INVISIBLE);
            mMainModel.setNavigationViewVisibility(true);
            ((MainActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFF00ACED));
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        // Null until the options menu has been created; the room, appliance and appearance items
        // stay hidden while the overlay is open.
        if(mOptionMenu != null) {
            mOptionMenu.findItem(R.id.item_add_room).setVisible(!reveal);
            mOptionMenu.findItem(R.id.item_remove_room).setVisible(!reveal);
            mOptionMenu.findItem(R.id.item_add_appliance).setVisible(!reveal);
            mOptionMenu.findItem(R.id.item_edit_appearance).setVisible(!reveal);
        }
    }
}
