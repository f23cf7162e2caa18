/*
 * Runs a subscription gate as a horizontally snapping slider of pages. Launch opens the activity
 * and, through the launch callback, hands the new instance its config, trigger name, usage and
 * completion callback, filling in a slider config when none is given. didCreate sizes the window,
 * sets up the close, legal, subscribe and login controls, and removes the pages that the usage or
 * config leaves out. It then registers a screen-switch listener that starts the visible page and
 * clears the others. Each close call here ends with fireCompletedCallback, which tracks the close
 * and notifies the caller.
 */
package dranozo.sdk.ui.gateslider;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import dranozo.sdk.GCConfig;
import dranozo.sdk.GCSubscriptions;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.GCActivity;
import dranozo.sdk.ui.GCButton;
import dranozo.sdk.ui.RoundedCornerLayout;
import dranozo.sdk.ui.onboarding.OnboardingActivity;
import dranozo.sdk.utilities.Dimensions;
import dranozo.sdk.utilities.Log;

public class GateSliderActivity extends GCActivity
{
    private static final Log log = new Log("GateSlider",false, true,true);

    /**
     * Here, HardGate and TimedGate hide the close button and ignore Back. HistoricalUpsell drops
     * the games, login and convince pages and skips onboarding after a purchase. Push drops the
     * login and convince pages. The other values take the default branches.
     */
    public enum Usage
    {
        Gate,
        Home,
        DailyUpsell,
        PlayGameLimited,
        HistoricalUpsell,
        Push,
        HardGate,
        TimedGate
    }

    public interface Callback
    {
        void completed();
    }


    /**
     * The lambda works on the created activity instance (target). A null config falls back first
     * to getFallbackConfig and then to an empty GateType, and both fallbacks are logged as errors.
     */
    public static void Launch(Activity from, String in_trigger_name, GCConfig.GateConfig.GateType in_config, Usage in_usage, Callback in_callback) {
        launch(from, GateSliderActivity.class, R.layout.gc_slider, target -> {
            GCConfig.GateConfig.GateType config = in_config;
            if(config == null) {
                log.error("Launch called with null configuration (name="+in_trigger_name+", usage="+in_usage+")");
                config = getFallbackConfig();
                if(config == null)
                {
                    log.error("Fallback config is also null");
                    config = new GCConfig.GateConfig.GateType();
                }
            }
            target.config = config;
            target.name = in_trigger_name;
            target.usage = in_usage;
            target.callback = in_callback;
            // The trigger name is reported as both the referral element and the gate name.
            DranoZo.events().track("Gate Opened", "Subscription Referral Element", in_trigger_name, "Gate Name", in_trigger_name, "Gate Type", "slider");
        });
    }


    /**
     * Has three outcomes: when GCConfig.C is null, it returns a new slider config with an empty
     * Config. Otherwise it returns the first gate type whose type equals "slider", in the order
     * values() yields them. When none matches, it builds the same new config below. A gate whose
     * type is null throws a NullPointerException at the equals call.
     */
    public static GCConfig.GateConfig.GateType getFallbackConfig() {
        if(GCConfig.C == null) {
            log.info("Can't get gate fallback config (GCConfig.C  is null, DranoZo.configured="+DranoZo.configured+") - returning new");
            log.info("New Config");
            GCConfig.GateConfig.GateType config = new GCConfig.GateConfig.GateType();
            config.type = "slider";
            config.config = new GCConfig.GateConfig.GateType.Config();
            log.info("Returning New");
            return config;
        } else {
            log.info("Get Fallback");
            for(GCConfig.GateConfig.GateType gate : GCConfig.C.gates.gateTypes.values())
            {
                if(gate.type.equals("slider")) {
                    log.info("Returning Gate");
                    return gate;
                }
            }
        }
            log.info("New Config");
            GCConfig.GateConfig.GateType config = new GCConfig.GateConfig.GateType();
            config.type = "slider";
            config.config = new GCConfig.GateConfig.GateType.Config();
            log.info("Returning New");
            return config;

    }

    private String name;
    private GCConfig.GateConfig.GateType config;
    private Callback callback;

    /**
     * The event is tracked even when no callback was given.
     */
    private void fireCompletedCallback()
    {
        DranoZo.events().track("Gate Closed", "Subscription Referral Element", name, "Gate Name", name, "Gate Type", "slider");
        if(callback != null) callback.completed();
    }
    private Usage usage;
    private SnappingHorizontalScrollView scrollView;


    /**
     * Posted to the view so it runs after layout, when the root view has a real size. If both
     * sides still measured 0, the comparison is false and the portrait size is used. Constraining
     * all four edges to view centres the window, at 560x360 dp when wider than tall or 360x500 dp
     * otherwise.
     */
    private void resize(){
        log.info("Resizing");
        view.post(() -> {
            log.info("Resizing Begin");
            RoundedCornerLayout windowlayout = view.findViewById(R.id.gc_window_root);

            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(windowlayout.getLayoutParams());

            if(view.getRootView().getWidth() > view.getRootView().getHeight())
            {
                // Landscape
                params.width = (int) (Dimensions.convertDpToPx(this, 560));
                params.height = (int) (Dimensions.convertDpToPx(this, 360));

            } else {
                // Portrait.
                params.width = (int) (Dimensions.convertDpToPx(this, 360));
                params.height = (int) (Dimensions.convertDpToPx(this, 500));

            }
            params.startToStart = view.getId();
            params.endToEnd = view.getId();
            params.topToTop = view.getId();
            params.bottomToBottom = view.getId();

            windowlayout.setLayoutParams(params);
            log.info("Resizing End");
        });
    }

    /**
     * The link phrases are found in the text read back from legalView, so the span offsets match
     * what the view displays. Only the first occurrence of each phrase is linked. If a phrase is
     * missing, indexOf returns -1 and setSpan throws an IndexOutOfBoundsException.
     * LinkMovementMethod is what lets taps reach the ClickableSpans.
     */
    public static void setLegalText(TextView legalView,Activity activity, int linkColor){
        legalView.setText(R.string.subscription_tinylegal);
        final SpannableString text = new SpannableString(legalView.getText());
        String privacy = activity.getResources().getString(R.string.subscription_tinylegal_privacy);
        String terms = activity.getResources().getString(R.string.subscription_tinylegal_terms);

        final int privacyStart = legalView.getText().toString().indexOf(privacy);
        final int privacyEnd = privacyStart + privacy.length();
        final int termsStart = legalView.getText().toString().indexOf(terms);
        final int termsEnd = termsStart + terms.length();
        text.setSpan(new ClickableSpan()
        {
            @Override
            public void onClick(@NonNull View widget)
            {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://playhub.example/privacy")));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds)
            {
                ds.setColor(linkColor);
                ds.setUnderlineText(true);
            }
        }, privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        text.setSpan(new ClickableSpan()
        {
            @Override
            public void onClick(@NonNull View widget)
            {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://playhub.example/terms")));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds)
            {
                ds.setColor(linkColor);
                ds.setUnderlineText(true);
            }
        }, termsStart, termsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        legalView.setText(text);
        legalView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * These are static, so they outlive the activity; each page switch overwrites them, and the
     * initial orientation of 1 equals Configuration.ORIENTATION_PORTRAIT.
     */
    public static int last_gate_page = 0;
    public static int last_gate_orientation = 1;
    @Override
    public void onBackPressed()
    {
        // For HardGate and TimedGate, super is not called, so Back leaves the gate open.
        if(usage == Usage.HardGate || usage == Usage.TimedGate)
        {
            // Do nothing
        } else {
            close(true ,() -> fireCompletedCallback());
        }
    }

    @Override
    protected void didCreate()
    {
        // config is set only by the Launch callback; when that has not run, name, usage and
        // callback also stay null, so usage checks take the default branches and
        // fireCompletedCallback tracks the close without notifying anyone.
        if(config == null) {
            log.error("Config is null - how is this possible?");
            config = getFallbackConfig();
        }
        log.info("FadeIn");
        fadeIn();

        log.info("Resize");
        resize();


        View closeButton = view.findViewById(R.id.gc_slider_close_btn);

        if(usage == Usage.HardGate || usage == Usage.TimedGate)
        {
            closeButton.setVisibility(View.GONE);
        } else {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(v -> close(true ,() -> fireCompletedCallback()));
        }

        setLegalText((TextView) view.findViewById(R.id.tinylegal),this, Color.BLUE);

        log.info("Sub Button");
        GCButton subButton = view.findViewById(R.id.subscriptionbutton);

        // onStart and onFailure are empty, so a failed purchase leaves the gate open with no
        // change.
        subButton.makeSubscriptionButton(name,"Subscribe",this, DranoZo.getSubscriptions(), true, new GCSubscriptions.PurchaseCallback()
        {
            @Override
            public void onStart()
            {

            }

            @Override
            public void onSuccess()
            {
                // After a purchase, every usage except HistoricalUpsell goes through onboarding
                // setup first, and the gate closes once onboarding returns, whatever reason it
                // gives.
                if(usage != Usage.HistoricalUpsell) {
                    OnboardingActivity.Launch(GateSliderActivity.this, OnboardingActivity.Usage.PurchaseCompletedSetup, reason -> close(true, () -> fireCompletedCallback()));
                } else {
                    close(true ,() -> fireCompletedCallback());
                }
            }

            @Override
            public void onFailure(String sku, String message, String debugMessage)
            {

            }
        });

        subButton.startReflections(1000);

        log.info("Login Button");
        View loginButton = view.findViewById(R.id.gc_slider_login_button);
        // Only a Completed login closes the gate and fires completion.
        loginButton.setOnClickListener(v -> OnboardingActivity.Launch(GateSliderActivity.this, OnboardingActivity.Usage.Login, reason -> {
            if(reason == OnboardingActivity.CompletionReason.Completed) {
                close(true, () -> fireCompletedCallback());
            }
        }));


        log.info("Pages");
        GateLogoPage logo_page = view.findViewById(R.id.gc_slider_0);
        GateFeaturePage feature_page = view.findViewById(R.id.gc_slider_1);
        GatePlayPage play_page = view.findViewById(R.id.gc_slider_2);
        GateGamesPage games_page = view.findViewById(R.id.gc_slider_3);
        GateConvincePage convince_page = view.findViewById(R.id.gc_slider_4);
        GateLoginPage login_page = view.findViewById(R.id.gc_slider_5);

        // The feature page is dropped when bullet1 is null or empty; with it gone, the play page
        // sits at child index 1 instead of 2.
        if(config.config.bullet1 == null || config.config.bullet1.equals(""))
        {
            ((ViewGroup)feature_page.getParent()).removeView(feature_page);
            feature_page = null;
        }

        // Only games_page is set to null, because it is the only removed page used later, in the
        // games load check below.
        if(usage == Usage.HistoricalUpsell)
        {
            log.info("Upsell");
            // Remove games page and login page, convince page
            ((ViewGroup)games_page.getParent()).removeView(games_page);
            games_page = null;
            ((ViewGroup)login_page.getParent()).removeView(login_page);
            ((ViewGroup)convince_page.getParent()).removeView(convince_page);
        }

        if(usage == Usage.Push)
        {
            log.info("Push");
            // Remove login page, convince page
            ((ViewGroup)login_page.getParent()).removeView(login_page);
            ((ViewGroup)convince_page.getParent()).removeView(convince_page);
        }

        log.info("Setting OnScreenSwitch");
        scrollView = view.findViewById(R.id.gc_slider_scroll);

        // The parameter is the child index now on screen. Removed
        // pages shift these indices, and findViewById returns null for them, which is what the
        // null checks cover.
        scrollView.setOnScreenSwitchListener(screen -> {
            log.info("OnScreenSwitch");

            // The pages are looked up again on every switch because removed pages are no longer in
            // the hierarchy and come back null.
            GateLogoPage logo = view.findViewById(R.id.gc_slider_0);
            GateFeaturePage feature = view.findViewById(R.id.gc_slider_1);
            GatePlayPage play = view.findViewById(R.id.gc_slider_2);
            GateGamesPage games = view.findViewById(R.id.gc_slider_3);
            GateConvincePage convince = view.findViewById(R.id.gc_slider_4);

            String pageName = "unknown";
            // The games page is started when on screen, but this listener has no clear call for
            // it.
            View on_screen = scrollView.getChildAt(screen);
            if (on_screen == logo && logo != null) {
                log.info("Start Logo");
                logo.update(usage);
                pageName = "page_logo";
            } else if (on_screen == feature && feature != null) {
                log.info("Start Feature");
                feature.update(config);

                pageName = "page_feature";
            } else if (on_screen == play && play != null) {
                log.info("Start Play");
                play.update();

                pageName = "page_play";
            } else if (on_screen == games && games != null) {
                log.info("Start Games");
                games.update();
                pageName = "page_games";
            } else if (on_screen == convince && convince != null) {
                log.info("Start Convince");
                convince.update();
                pageName = "page_convince";
            }

            if (on_screen != logo && logo != null) {
                log.info("Logo Clear");
                logo.clear();
            }
            if (on_screen != feature && feature != null) {
                log.info("Feature Clear");
                feature.clear();
            }
            if (on_screen != play && play != null) {
                log.info("Play clear");
                play.clear();
            }
            if (on_screen != convince && convince != null) {
                log.info("Convince Clear");
                convince.clear();
            }
            last_gate_orientation = view.getResources().getConfiguration().orientation;
            last_gate_page = screen;
            log.info("Paged");
            // The page event uses the fixed string GateSlider for the element and gate name rather
            // than the trigger name stored in name.
            DranoZo.events().track("Gate Paged", "Subscription Referral Element", "GateSlider", "Gate Name", "GateSlider", "Gate Type", "slider", "Gate Page", pageName);
            log.info("And Tracked");
        });

        // These start the first page and the looping play effect directly rather than waiting for
        // a screen switch, and the feature video begins loading whatever page is shown.
        if(logo_page != null) {
            log.info("Logo");
            logo_page.update(usage);
        }


        if(play_page != null) {
            log.info("Play");
            play_page.play_effect();
        }
        if(games_page != null) {
            log.info("Games");
            games_page.load();
        }

        if(feature_page != null) {
            log.info("Feature");
            feature_page.load_video();
        }
        log.info("Loaded");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        log.info("ConfigChanging");
        super.onConfigurationChanged(newConfig);
        log.info("ConfigChanged");
    }

    @Override
    public void onDestroy()
    {
        log.info("Destroy");
        super.onDestroy();
        // Looked up by id because the page may have been removed in didCreate; close is called
        // only when it is still present.
        GateFeaturePage feature_page = view.findViewById(R.id.gc_slider_1);

        if (feature_page != null) {
            feature_page.close();
        }
    }

}
