/*
 * Shows the SDK's tabbed web app: four BrowserView tabs load the Games, Stories, Awards and
 * Profile pages of the app site. For the main app, before GCState reports it initialized, the
 * onboarding flow with looping music comes first. onCreate records the activity in current, runs
 * DranoZo.setup, keeps the intent's data uri and calls updateView. updateView either launches
 * onboarding, whose callback calls updateView again, or builds the tabs in showApp. Bottom
 * navigation switches tabs through setVisible, links inside tabs are routed by makePage, and the
 * DranoZo.uiDelta calls in Launch, onCreate and onDestroy must stay balanced.
 */
package dranozo.sdk.ui.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import dranozo.sdk.GCException;
import dranozo.sdk.GCState;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.browser.BrowserView;
import dranozo.sdk.ui.browser.PopoverBrowserActivity;
import dranozo.sdk.ui.browser.WebviewPage;
import dranozo.sdk.ui.gateslider.GateSliderActivity;
import dranozo.sdk.ui.onboarding.OnboardingActivity;
import dranozo.sdk.utilities.Dimensions;
import dranozo.sdk.utilities.Log;

import java.io.IOException;
import java.lang.ref.SoftReference;

public class AppActivity extends AppCompatActivity {
    private static final Log log = new Log("app");

    public static final String TAB_GAMES = "Games";
    public static final String TAB_STORIES = "Stories";
    public static final String TAB_AWARDS = "Awards";
    public static final String TAB_PROFILE = "Profile";

    private ConstraintLayout container;
    private BottomNavigationView bottomNavigationView;
    private View closeButton;
    private Uri openURL = null;
    private String currentView = "none";

    /**
     * Soft reference to the most recently created instance; it can be cleared under memory
     * pressure, so readers must expect null.
     */
    public static SoftReference<AppActivity> current = new SoftReference<>(null);

    private BrowserView[] browsers;
    /**
     * Index of the shown tab; it equals both the tab's position in browsers and its menu item id.
     */
    private int selectedItem;

    private MediaPlayer musicPlayer;

    /**
     * Always opens on the Profile tab. The uiDelta(1) here and the one in onCreate pair with the
     * uiDelta(-2) in onDestroy, which takes only -1 when no SDK launch (marked by StartTab) counted.
     */
    public static void Launch(Activity activity, Uri url) {
        Intent mainAction = new Intent(activity, AppActivity.class);
        mainAction.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        mainAction.putExtra("StartTab", AppActivity.TAB_PROFILE);
        if (url != null) mainAction.setData(url);
        activity.startActivity(mainAction);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.nothing);
        DranoZo.uiDelta(1);
    }

    /**
     * Nulling the player after release makes repeated calls harmless and makes the volume callback
     * do nothing.
     */
    private void StopMusic() {
        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    /**
     * The player is prepared but not started here; playback starts and pauses only in the volume
     * callback. That callback scales the SDK music volume by 0.6 (volume 0.5 gives 0.3) and pauses
     * the player at 0.
     */
    private void StartMusic() {
        try (AssetFileDescriptor afd = getAssets().openFd("OnboardingMusic.mp3")) {

            musicPlayer = new MediaPlayer();
            musicPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            musicPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            musicPlayer.prepare();
            musicPlayer.setVolume(0.6f, 0.6f);
            musicPlayer.setLooping(true);
        } catch (IOException e) {
            // A load failure is only logged, and the volume callback is still registered below.
            log.error("Could not load OnboardingMusic.mp3", e);
        }

        DranoZo.setVolumeCallback(() -> {
            if (musicPlayer != null) {
                musicPlayer.setVolume(DranoZo.getMusicVolume() * 0.6f, DranoZo.getMusicVolume() * 0.6f);

                if (DranoZo.getMusicVolume() > 0) {
                    if (!musicPlayer.isPlaying()) {
                        musicPlayer.start();
                    }
                } else {
                    if (musicPlayer.isPlaying()) {
                        musicPlayer.pause();
                    }
                }
            }
        });
    }

    private void showApp() {
        setContentView(R.layout.gc_app);

        // A minus-signed attribute matches when that state is absent, so the first row covers
        // unchecked items and gets the gray color, and the second covers checked items and gets
        // the purple one.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked }, // unchecked
                new int[] {  android.R.attr.state_checked }  // checked
        };
        int[] colors = new int[] {
                Color.parseColor("#bfbfbf"),
                Color.parseColor("#6766f2")
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        this.container = findViewById(R.id.container);
        this.bottomNavigationView = findViewById(R.id.bottom_navigation);
        this.closeButton = findViewById(R.id.close);
        bottomNavigationView.setItemIconTintList(colorStateList);
        bottomNavigationView.setItemTextColor(colorStateList);

        // Works because addTab uses each tab's index as its menu item id, so the id indexes
        // browsers directly.
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            DranoZo.events().track(item.getTitle() + " Viewed");
            selectedItem = item.getItemId();
            setVisible(browsers[item.getItemId()]);
            return true;
        });

        // Games and Stories open same-host links in popovers under a light status bar; Awards and
        // Profile push links in place under a purple status bar.
        var tabs = new BrowserView[4];
        tabs[0] = addTab("https://" + DranoZo.getAppSiteHost() + "/games", TAB_GAMES, R.drawable.games, 0, bottomNavigationView, true, false);
        tabs[1] = addTab("https://" + DranoZo.getAppSiteHost() + "/stories", TAB_STORIES, R.drawable.news, 1, bottomNavigationView, true, false);
        tabs[2] = addTab("https://" + DranoZo.getAppSiteHost() + "/awards", TAB_AWARDS, R.drawable.awards, 2, bottomNavigationView, false, true);
        tabs[3] = addTab("https://" + DranoZo.getAppSiteHost() + "/profile", TAB_PROFILE, R.drawable.profile, 3, bottomNavigationView, false, true);

        browsers = tabs;

        // A missing or unknown StartTab leaves the first tab; Launch always passes Profile, which
        // gives index 3.
        String startTab = getIntent().getStringExtra("StartTab");
        int startTabIndex = 0;
        if (startTab != null) {
            switch (startTab) {
                case TAB_GAMES:
                    startTabIndex = 0;
                    break;
                case TAB_STORIES:
                    startTabIndex = 1;
                    break;
                case TAB_AWARDS:
                    startTabIndex = 2;
                    break;
                case TAB_PROFILE:
                    startTabIndex = 3;
                    break;
            }
        }

        // Called only after browsers is filled, since selecting an item can run the listener
        // above, which indexes browsers.
        bottomNavigationView.setSelectedItemId(startTabIndex);

        ImageButton closeButton = findViewById(R.id.close);

        if (DranoZo.isMainApp()) {
            closeButton.setVisibility(View.GONE);
        } else {
            // getIdentifier returns 0 when the resource is missing, leaving the close button where
            // the layout put it; otherwise its top sits 13 dp above the bottom of the status bar.
            int statusBarHeightId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (statusBarHeightId > 0) {
                closeButton.setY(this.getResources().getDimensionPixelSize(statusBarHeightId) - Dimensions.convertDpToPx(this.getApplicationContext(), 13.0f));
            }
            closeButton.setOnClickListener(closeClick -> this.finish());
        }

        // /subscribe opens the gate slider. /games/42 becomes the app site's /game/42 and
        // /stories/7 becomes /story/7 by swapping the first path segment, each opened in a
        // popover; other paths just show the tabs.
        if (this.openURL != null) {
            if (this.openURL.getPath().equals("/subscribe")) {
                GateSliderActivity.Launch(this,
                        "pushupsell",
                        GateSliderActivity.getFallbackConfig(),
                        GateSliderActivity.Usage.Push,
                        () -> {});
            } else if (this.openURL.getPath().startsWith("/games/")) {
                PopoverBrowserActivity.Launch(this, Uri.parse("https://" + DranoZo.getAppSiteHost() + "/game" + this.openURL.getPath().substring("/games".length())).toString());
            } else if (this.openURL.getPath().startsWith("/stories/")) {
                PopoverBrowserActivity.Launch(this, Uri.parse("https://" + DranoZo.getAppSiteHost() + "/story" + this.openURL.getPath().substring("/stories".length())).toString());
            }
        }

        // Shows the tab in selectedItem whether or not the selection above ran the listener;
        // selectedItem starts at 0.
        setVisible(browsers[selectedItem]);

        if (DranoZo.isMainApp()) {
            lockToPortraitIfSmallScreen(this);
        }
    }


    /** Lock the screen to portrait orientation unless the device's screen size is large or extra large. */
    @SuppressWarnings("SourceLockedOrientationActivity")
    public static void lockToPortraitIfSmallScreen(Activity activity)
    {
        int screenLayout = activity.getResources().getConfiguration().screenLayout;
        boolean isLarge = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        boolean isXLarge = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

        // Leaves orientation alone on large and extra-large screens and on API 26 devices.
        if (!isLarge && !isXLarge && Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
        {
            activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The link callback compares hosts with the page's starting url, and a target on another host
     * goes out through an ACTION_VIEW intent. A same-host target opens in PopoverBrowserActivity
     * when popover is true, otherwise as a new page pushed on the same browser. Pages pushed that
     * way pass popover false, so their links also push in place.
     */
    public static BrowserView.Page makePage(Activity activity, BrowserView browser, String url, Boolean popover) {
        return WebviewPage.create(activity,
                browser,
                url,
                target -> {
                    Uri currentHost = Uri.parse(url);
                    Uri targetHost = Uri.parse(target);

                    if (currentHost != null && targetHost != null && !currentHost.getHost().equals(targetHost.getHost())) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, targetHost));
                        return;
                    }

                    if (popover) {
                        PopoverBrowserActivity.Launch(activity, target);
                    } else {
                        browser.push(AppActivity.makePage(activity, browser, target, false));
                    }
                });
    }

    /**
     * The new tab gets onFocus before the old one loses focus and is hidden. In the main app, the
     * status bar color and icon contrast then follow the new tab's statusBarIsPurple.
     */
    @SuppressWarnings("deprecation")
    private void setVisible(BrowserView item) {
        item.onFocus();

        if (visibleBrowser != null) {
            visibleBrowser.onLostFocus();
            visibleBrowser.setVisibility(View.GONE);
        }
        visibleBrowser = item;
        visibleBrowser.setVisibility(View.VISIBLE);

        if (DranoZo.isMainApp()) {
            // clear FLAG_TRANSLUCENT_STATUS flag:
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this.getApplicationContext(), item.statusBarIsPurple ? R.color.statusbarpurple : R.color.statusbarlight));

            if (item.statusBarIsPurple) {
                // Text should be light
                window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                // Text should be dark
                window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    /**
     * Each tab is a full-size BrowserView, hidden until setVisible shows it, with the tab url as
     * its first page; index becomes the menu item id.
     */
    private BrowserView addTab(String url, String title, int icon, int index, BottomNavigationView bottomNavigationView, Boolean popovers, boolean statusBarIsPurple) {
        bottomNavigationView.getMenu().add(0, index, 0, title).setIcon(icon);

        var tabPage = BrowserView.create(this);
        tabPage.statusBarIsPurple = statusBarIsPurple;

        tabPage.setVisibility(View.GONE);

        ConstraintLayout container = findViewById(R.id.container);
        container.addView(tabPage, new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));

        tabPage.push(AppActivity.makePage(this, tabPage, url, popovers));

        return tabPage;
    }

    /**
     * Null until the first setVisible; onBackPressed handles that case.
     */
    private BrowserView visibleBrowser = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        current = new SoftReference<>(this);

        // A setup failure is only logged, and the activity still builds its view.
        try {
            DranoZo.setup(this, null);
        } catch (Exception e) {
            log.error("Main App Activity Exception: ", e);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Read before updateView because showApp acts on openURL.
        this.openURL = getIntent().getData();

        updateView();
        DranoZo.uiDelta(1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // browsers is still null while onboarding is shown, since showApp has not run yet.
        if (this.browsers != null && this.browsers.length > 0) {
            this.browsers[selectedItem].refreshContent();
        }

        enableImmersiveMode(this.getWindow());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            this.enableImmersiveMode(this.getWindow());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DranoZo.uiDelta(getIntent().hasExtra("StartTab") ? -2 : -1);
    }

    public void updateView() {
        // An empty view means the tabbed app; onboarding is chosen only for the main app before
        // GCState reports it initialized.
        String view = "";

        if (!GCState.getAppInitialized() && DranoZo.isMainApp()) {
            view = "onboarding";
        }

        synchronized (this) {
            // currentView starts as none, so the first call always acts and later calls act only
            // when the choice changes; this keeps showApp from rebuilding the layout for a
            // repeated choice.
            if (!this.currentView.equals(view)) {
                switch (view) {
                    case "onboarding":
                        StartMusic();
                        // When onboarding reports back, updateView runs again and shows the tabs
                        // once GCState reports the app initialized; the music is stopped either
                        // way.
                        OnboardingActivity.Launch(this, OnboardingActivity.Usage.AppOnboarding, (status) -> {
                            this.updateView();
                            StopMusic();
                        });
                        break;

                    default:
                        showApp();
                        break;
                }

                this.currentView = view;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
    }

    @Override
    public void onBackPressed() {
        // The visible tab gets the back press first; only when it returns false does the activity
        // close with the slide-out animation.
        if (visibleBrowser != null) {
            if (!visibleBrowser.onBackPressed()) {
                overridePendingTransition( 0, R.anim.slide_out_right);
                super.onBackPressed();
            }
        } else {
            overridePendingTransition( 0, R.anim.slide_out_right);
            super.onBackPressed();
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"ObsoleteSdkInt", "NewApi"})
    public void enableImmersiveMode(Window window) {
        // Skipped in the main app, where setVisible manages the status bar instead.
        if(DranoZo.isMainApp()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.setAttributes(attrs);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Replaces every system UI flag with layout-fullscreen, stable and light status bar,
            // so content draws under the status bar, matching the close button offset set in
            // showApp.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // From Lollipop on, the translucent flag is cleared again and the bar is made fully
        // transparent instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.setAttributes(attrs);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }
}
