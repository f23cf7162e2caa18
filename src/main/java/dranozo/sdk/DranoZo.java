/*
 * Static SDK facade that a game or the main app calls after setup(), which wires persisted state,
 * config, event tracking, a stream connection, ads, subscriptions, audio and a floating icon
 * window into static fields. After setup, a lifecycle listener and, in game apps, a one-second
 * UI-thread timer drive the work: upsell popups, push links, play-time milestones and a timed
 * trial that ends in a gate. Games call showGate, checkGate and showAd to gate content;
 * development mode replaces real gates and ads with a chooser dialog. The shared counter uiCounter
 * tracks open SDK screens; while it is above zero the icon is hidden, popups are held back and the
 * timer stops counting. Call setup() before anything else, because most methods dereference fields
 * that only setup assigns.
 */
package dranozo.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.ProxyBillingActivity;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import dranozo.sdk.eventlog.GCEventLog;
import dranozo.sdk.integrations.GCAdjust;
import dranozo.sdk.integrations.GCAmplitude;
import dranozo.sdk.integrations.GCFacebook;
import dranozo.sdk.integrations.GCFirebaseMessagingService;
import dranozo.sdk.streamconnection.GCConnection;
import dranozo.sdk.streamconnection.GCMessage;
import dranozo.sdk.ui.GCActivity;
import dranozo.sdk.ui.ads.AdViewActivity;
import dranozo.sdk.ui.ads.GCAds;
import dranozo.sdk.ui.app.AppActivity;
import dranozo.sdk.ui.gateslider.GateSliderActivity;
import dranozo.sdk.ui.icon.GCIconWindow;
import dranozo.sdk.ui.onboarding.OnboardingActivity;
import dranozo.sdk.utilities.ApkInfoUtils;
import dranozo.sdk.utilities.Connectivity;
import dranozo.sdk.utilities.Log;
import dranozo.sdk.utilities.ScreenshotUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every member is static, so a process holds one SDK state. Calling most methods before setup()
 * dereferences null fields and throws a NullPointerException.
 */
public class DranoZo
{
    /**
     * Tag "Main" is used for the SDK's own log lines. The gameLog below uses "Game" and only
     * carries messages forwarded through logDebug, logInfo and logError.
     */
    private static final Log log = new Log("Main");
    private static final Log gameLog = new Log("Game");

    /**
     * Assigned once in setup. Setup passes this object to the connection, and showAdInternal reads
     * the current ad from it.
     */
    private static GCAds ads;
    private static GCSubscriptions subscriptions;
    /**
     * Created in setup after ads and before subscriptions, because subscriptions receive this
     * connection.
     */
    private static GCConnection connection;

    private static String apiKey;

    /**
     * Of the two values, only adSupported is passed to the connection in this class.
     */
    public enum Mode {
        initialPaywall,
        adSupported
    }

    /**
     * When true, running on an emulator or having the tools app installed no longer turns on
     * development mode; only GCState.isForceDevMode() still does.
     */
    private static boolean forceProduction = false;
    private static boolean secureConnections = true;

    /**
     * Stays "undefined" until setup, then holds the custom environment string, which is empty for
     * the default domain. handleAppEvent skips its restart check while the value is still
     * "undefined".
     */
    private static String setupEnv = "undefined";
    /**
     * Derived in setup from one domain suffix, the default one or the custom environment, by
     * prefixing "sdk.", "app." and "api."; mainsitehost is the bare suffix.
     */
    private static String appsitehost, mainsitehost, apisitehost, sdksitehost;
    private static String streamhost = "";
    private static int streamport;

    /**
     * True only when the running package name equals the main app's package name. Much of the
     * upsell, review and launch-tracking logic branches on this.
     */
    private static boolean isMainApp;

    /**
     * setIconSize compares its argument with these values; only ICON_Large expands the icon, and
     * any other value collapses it.
     */
    public static int ICON_Small = 1;
    public static int ICON_Large = 2;

    // Unix timestamp in seconds after which the next large-icon expansion requests a review; -1 when unset
    private static long requestReviewAfter = -1;

    static GCEventLog events;

    /**
     * When true, showAd and showGate open a chooser dialog instead of acting directly, so a
     * developer can pick the outcome.
     */
    static boolean developmentMode;
    public static GCIconWindow iconWindow;
    /**
     * Set in setup on a first launch without an email, or when onboarding is forced. While it is
     * set, becameActivePopup shows nothing. It is cleared once setIconSize(ICON_Large) opens
     * onboarding.
     */
    private static boolean showOnboardingWhenReady = false;
    /**
     * Consumed by the next popup that becameActivePopup shows, so the limited-mode gate appears at
     * most once per process.
     */
    private static boolean showLimitedModePopup = false;
    private static GCAudioLogic audioLogic;
    private static LifecycleListener lifecycleListener = null;
    /**
     * Time the app last went to the background. becameActivePopup waits at least one minute after
     * this before showing an upsell.
     */
    private static Date lastActiveResign = null;
    public static boolean configured = false;
    /**
     * Earliest time the next real ad may show. Null means no ad has been shown yet in this
     * process.
     */
    private static Date nextAd;
    /**
     * Created only in game apps; the main app does not count play time.
     */
    private static Timer timeSpentTimer;
    /**
     * Set only in the main app, where it is the last opened game as stored at setup.
     * becameActivePopup compares it with the stored value to detect that a game was opened in
     * between.
     */
    private static String initialLastOpenedGame = "";
    /**
     * Starts as the activity passed to setup. After that, onActivityResumed replaces it with each
     * resumed activity that is neither an SDK screen nor the billing proxy.
     */
    private static Activity currentActivity = null;

    /**
     * When tokens.enabled is true, showGate hands off to this object, and the timed trial, timed
     * gate and upsell popups are skipped.
     */
    public static GCTokens tokens;

    /**
     * Lets the timed trial count down even when the app is not marked initialized. Setup turns it
     * on when limited mode was entered within the last three hours.
     */
    private static boolean timedGatesCounterActive = false;
    /**
     * Makes sure the timed-trial info notification is queued at most once per process.
     */
    private static boolean timedGatesNotificationShown = false;

    /**
     * Ticks counted toward the next credited play minute; the timer adds one per second while no
     * SDK UI is open.
     */
    private static int milestoneSeconds = 0;

    /**
     * Delegates to the audio logic created in setup, so it throws if called before setup.
     */
    public static float getMusicVolume() {
        return audioLogic.getMusicVolume();
    }

    /**
     * Sets the volume used for the in-game music.
     * @param volume Music volume.
     * */
    public static void setMusicVolume(float volume) {
        audioLogic.setMusicVolume(volume);
    }

    public static float getSoundFxVolume() {
        return audioLogic.getSoundFxVolume();
    }

    /**
     * Sets the volume used for the in-game sound effects.
     * @param volume SoundFX volume.
     * */
    public static void setSoundFxVolume(float volume) {
        audioLogic.setSoundFxVolume(volume);
    }

    /**
     * Registered with the audio logic in setup or through setVolumeCallback; its onVolumeChanged
     * takes no arguments.
     */
    public interface VolumeCallback {
        void onVolumeChanged();
    }

    public static GCSubscriptions getSubscriptions()
    {
        return subscriptions;
    }

    /**
     * This method will let you know whether your app is the DranoZo app
     * itself, or a game app.
     * @return true if this is the DranoZo app
     */
    public static Boolean isMainApp() {
        return isMainApp;
    }

    /**
     * This method will return an object that allows you to log events
     * to the DranoZo system.
     * @return GCEvent an object to easily log events
     */
    public static GCEventLog events() {
        return events;
    }

    /**
     * Returns the API key read from the game configuration during DranoZo.setup(....).
     * @return String the DranoZo game api key
     */
    public static String getApiKey() {
        return apiKey;
    }

    public static String getAppSiteHost() {
        return appsitehost;
    }

    public static String getSDKSiteHost() { return sdksitehost; }

    /**
     * Returns setup mode. True = Dev mode, False = Prod
     * @return boolean development mode setting
     */
    public static boolean isDevelopmentMode() {
        return developmentMode;
    }

    public static String getApiSiteHost() {
        return apisitehost;
    }

    /**
     * Returns the DranoZo SDK's version.
     */
    public static String getSdkVersion() {
        // Converts the integer build version code to a string; this string also goes into the
        // connection handshake and the launch event properties.
        return BuildConfig.VERSION_CODE + "";
    }

    /**
     * Returns the empty string when no custom environment is configured, and "undefined" before
     * setup.
     */
    public static String setupEnv() {
        return setupEnv;
    }

    /**
     * Checks if the current user is in cheat mode or not. If the user is in cheat mode, the apps
     should respect this and give immediate access to the whole interface and content.
     */
    public static boolean isCheatMode() {
        return GCState.isCheatModeEnabled();
    }

    /**
     * Checks if the current user is in screenshot mode or not. If the user is in screenshot mode, the apps
     * should format the UX accordingly. This mode is meant for easily showing full member features
     * to any user automatically.
     */
    public static boolean isScreenshotMode() {
        return GCState.isScreenshotMode();
    }

    /**
     * Initializes the SDK and logs information about the internal setup. Only the first call has an effect.
     * @param volumeCallback pass in a callback on how volume changes can be handled
     */
    public static void setup(final Activity activity, VolumeCallback volumeCallback) {
        // A second call logs a message and returns, so its activity and volume callback are
        // ignored.
        if(configured) {
            log.info("You can only call DranoZo.setup() once in the lifetime of the game");
            return;
        }
        configured = true;
        currentActivity = activity;

        // Initialized before the first setup log line below, and Log.setUser is called once the
        // state holding the user ID is ready.
        Log.init(activity.getApplicationContext());

        {
            log.info("DranoZo.setup(SDKVersion:" + getSdkVersion() + ", app version: " + ApkInfoUtils.getAppVersion(activity) + ", app code: " + ApkInfoUtils.getAppVersionCode(activity) + ")");

            Context context = activity.getApplicationContext();

            // The package name alone decides main-app behavior.
            isMainApp = context.getPackageName().equals("dranozo.app");

            log.info("GCState");
            // State is set up before config, and both before anything below that reads user IDs,
            // environment or game config.
            GCState.setup(context);
            log.info("GCConfig");
            GCConfig.setup(context);

            // NOTE: This must run after GCState & GCConfig setup()
            Intent gcToolsApp = activity.getPackageManager().getLaunchIntentForPackage("dranozo.gameclubtools");
            // For example, an emulator run with forceProduction false gives development mode true;
            // the same run with forceProduction true gives false unless the force-dev-mode flag is
            // stored in state.
            developmentMode = (!forceProduction && (GCConfig.isEmulator() || gcToolsApp != null)) || GCState.isForceDevMode();

            log.info("Logging");
            Log.setUser(GCState.getUserID());

            try {
                // A failure here is logged and setup continues, so the rest of the SDK works
                // without push messaging.
                GCFirebaseMessagingService.setup(context);
            }
            catch(Exception e) {
                log.error("Could not initialize firebase", e);
            }

            log.info("GCEventLog");
            // The Amplitude and Adjust integrations receive the development flag. Events must
            // exist before checkForLegacyInstall, because that method may track an event.
            events = new GCEventLog(activity.getApplication(),
                new GCFacebook(activity),
                new GCAmplitude(activity, developmentMode),
                GCAdjust.create(activity, developmentMode),
                true);

            log.info("Legacy Check!");
            checkForLegacyInstall(context);

            log.info("Domain");
            // The API key comes from the game config loaded by GCConfig.setup.
            apiKey = GCConfig.instance.dranozo.apiKey;
            String domainSuffix = "arcade.example";
            // An empty environment keeps the default suffix. Any other value S becomes the suffix,
            // giving "sdk.S", "app.S", "api.S", "stream.S" and mainsitehost S.
            String customEnv = GCState.getEnvironment();
            if(!customEnv.equals("")) {
                domainSuffix = customEnv;
            }
            // The same environment string becomes the state key prefix and setupEnv;
            // handleAppEvent later compares setupEnv with GCState.getEnvironment() to detect a
            // change.
            GCState.keyPrefix = customEnv;
            setupEnv = customEnv;
            sdksitehost = "sdk." + domainSuffix;
            appsitehost = "app." + domainSuffix;
            mainsitehost = domainSuffix;
            apisitehost = "api." + domainSuffix;
            streamhost = "stream." + domainSuffix;
            // Only the default stream host is replaced by a fixed pattern; custom environments
            // keep "stream." plus their suffix.
            if(streamhost.equals("stream.arcade.example")) {
                streamhost = "stream#.arcade.example";
            }
            streamport = 443;

            lifecycleListener = new LifecycleListener();
            // From here on, LifecycleListener callbacks use iconWindow, subscriptions and
            // audioLogic. The code assigns those fields further down in this same setup call.
            activity.getApplication().registerActivityLifecycleCallbacks(lifecycleListener);

            // Screenshots are written to the app's cache directory.
            ScreenshotUtil.storageDir = activity.getCacheDir().getAbsolutePath();

            log.info("IconWindow");
            // getActivity() is evaluated when the icon is tapped, so the app screen opens on
            // whichever activity is current then.
            iconWindow = new GCIconWindow(() -> AppActivity.Launch(getActivity(), null));

            log.info("Update Security Provider");
            // The security provider update runs asynchronously, and setup continues without
            // waiting for its result.
            ProviderInstaller.installIfNeededAsync(context, new ProviderInstaller.ProviderInstallListener() {
                @Override
                public void onProviderInstalled() {
                    // Provider is up-to-date, app can make secure network calls.
                }

                @Override
                public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
                    GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
                    if (availability.isUserResolvableError(errorCode)) {
                        handleInstallFailure();
                    } else {
                        handleInstallFailure();
                    }
                }

                private void handleInstallFailure() {
                }
            });

            log.info("Firebase");
            GCFirebaseMessagingService.registerTokenListener(context);

            log.info("Audio");
            // Audio logic is built on the system audio service and receives the caller's volume
            // callback.
            audioLogic = new GCAudioLogic((AudioManager)(activity.getSystemService(Context.AUDIO_SERVICE)));
            audioLogic.setVolumeCallback(volumeCallback);

            log.info("Ads");
            ads = new GCAds(context);
            // The connection sends the screen size in pixels from the default display, measured
            // here.
            tokens = new GCTokens();
            log.info("GCConnection");
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The listener reacts to server-side session changes. A pause stores the URL to return
            // to, and a session end clears the saved tokens and reconnects.
            connection = new GCConnection(streamhost, streamport, getSdkVersion(), Mode.adSupported, apiKey, secureConnections, DranoZo.events(), ads, displayMetrics.widthPixels, displayMetrics.heightPixels, new GCConnection.ConnectionListener() {
                @Override
                public void onSessionPause(String reason, String url) {
                    log.debug("onSessionPause:(reason:" + reason + ")");
                    GCState.setGamePausedURL(url);
                }

                @Override
                public void onDebugMessage(GCMessage message) {
                    log.debug("Server sent debug message (?)");
                }

                @Override
                public void onSessionEnd(String reason) {
                    log.debug("onSessionEnd:(reason:" + reason + ")");
                    // Saving empty tokens clears the session; if GCState accepts the change, the
                    // connection reconnects and tracking is updated.
                    DranoZo.saveTokens("", true);
                }
            });

            log.info("Subscriptions");
            subscriptions = new GCSubscriptions(context, connection);

            log.info("Initialized");

            // Open onboarding on first launch
            if(!GCState.getAppInitialized()) {
                if(!GCState.getHasEmail()) {
                    showOnboardingWhenReady = true;
                }
            }

            // If limited mode is currently active, show limited popup reminder
            Date lastLimited = GCState.getLastLimitedMode();
            if(lastLimited != null){
                // 3 * 60 * 60 * 1000 is 10,800,000 ms, or three hours. Limited mode entered two
                // hours ago replaces onboarding with the limited-mode popup and starts the trial
                // counter.
                if(new Date().getTime() - lastLimited.getTime() < 3 * 60 * 60 * 1000) {
                    showOnboardingWhenReady = false;
                    showLimitedModePopup = true;
                    timedGatesCounterActive = true;
                }
            }

            // Forced onboarding
            if(GCState.getForceOnboarding()) {
                showOnboardingWhenReady = true;
            }

            // The app counts as initialized unless onboarding is still pending
            GCState.setAppInitialized(!showOnboardingWhenReady);
            // This +1 hides the icon and freezes the timers until setIconSize(ICON_Large) opens
            // onboarding and calls uiDelta(-1) to balance it.
            if(showOnboardingWhenReady) {
                uiDelta(1);
            }
            else {
                // Delay the next upsell popup
                GCState.setLastPopup(new Date());
            }

            log.info("Launch Event");
            Map<String, Object> props = getLaunchEventArguments(context);

            // The main app tracks a single event. Game apps add the game name and may track up to
            // three events.
            if(isMainApp()) {
                events().track("App Launched", props);
            }
            else {
                props.put("Game", GCConfig.instance.dranozo.name);
                // "First Launched" is tracked only until the stored flag is set, so it is sent
                // once per stored state.
                if(!GCState.getIsFirstLaunchedTracked()){
                    events().track("First Launched", props);
                    GCState.setIsFirstLaunchedTracked(true);
                }
                // For a game named Solitaire this tracks "Game Solitaire Launched" in addition to
                // the generic "Game Launched".
                events().track(String.format("Game %s Launched", GCConfig.instance.dranozo.name), props);
                events().track("Game Launched", props);
            }

            if(!isMainApp()) {
                // Game apps record their package here; the main app reads the stored value later
                // in becameActivePopup.
                GCState.setLastOpenedGame(activity.getPackageName());
            }
            else {
                initialLastOpenedGame = GCState.getLastOpenedGame();
            }

            if(!isMainApp()) {
                timeSpentTimer = new Timer();
                // First tick after 100 ms, then every 1000 ms on the timer's own thread. Each tick
                // posts its work to the activity's UI thread, so the static state and the icon
                // window are only touched there.
                timeSpentTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(() -> {
                            // Play time and the timed trial only advance while no DranoZo UI is
                            // open (uiCounter is 0), so time spent in onboarding, gates or ads is
                            // not counted.
                            if(uiCounter == 0) {
                                // A minute is credited when the counter exceeds 60; the counter
                                // then drops by 60 and keeps counting.
                                milestoneSeconds++;
                                if(milestoneSeconds > 60) {
                                    milestoneSeconds -= 60;
                                    int mins = GCState.getMinutesSpentTotal() + 1;
                                    GCState.setMinutesSpentTotal(mins);

                                    int milestones[] = {5, 10, 30, 60, 120, 180, 240};
                                    // i ends at the last milestone strictly below mins. For mins
                                    // 31 the loop passes 5, 10 and 30 and stops at 60, so i is 2
                                    // and the 30-minute milestone is tracked. For mins 30, i is
                                    // only 1, which points to 10.
                                    int i = -1;
                                    while(i < milestones.length - 1 && milestones[i + 1] < mins) {
                                        i++;
                                    }
                                    // Comparing with the last stored milestone keeps each
                                    // milestone from being tracked again every minute after it is
                                    // reached.
                                    if(i >= 0 && milestones[i] != GCState.getMinutesSpentLastMilestone()) {
                                        GCState.setMinutesSpentLastMilestone(milestones[i]);
                                        events().track("Play Time Milestone", "Milestone", "" + milestones[i] + " mins");
                                    }
                                }

                                // The trial only counts for timed gate configs, without tokens,
                                // for non-members who are not legacy upgrades, and once the app is
                                // initialized or the limited-mode counter is active.
                                if(!tokens.enabled && GCConfig.instance.gatesconfig.type == GCConfig.GatesConfig.Type.timed && (GCState.getAppInitialized() || timedGatesCounterActive) && !GCState.isLegacyUpgrade() && !GCState.isFullMember()) {
                                    boolean timedTrialExpired = GCState.isTimedTrialExpired();
                                    int timedTrialDuration = GCState.getTimedTrialDuration();

                                    if(!GCState.isTimedGatesUserInfoNotificationClosed()) {
                                        if(!timedTrialExpired) {
                                            if(!timedGatesNotificationShown) {
                                                timedGatesNotificationShown = true;
                                                // timedGateSeconds is divided as an integer, so 150
                                                // seconds reads as "2 minutes". The close callback
                                                // records that the user dismissed the notice, so it
                                                // is not shown on later launches.
                                                iconWindow.queueNotification("You can play this game for " + (GCConfig.instance.gatesconfig.timedGateSeconds / 60) + " minutes before starting a trial.", null, 3.0f, null, false, false, true, true, () -> {
                                                    GCState.setTimedGatesUserInfoNotificationClosed(true);
                                                });
                                            }
                                        }
                                        else {
                                            // Trial already expired before the notification was shown; never show it
                                            GCState.setTimedGatesUserInfoNotificationClosed(true);
                                        }
                                    }

                                    if(!timedTrialExpired) {
                                        // The local copy and the stored value both advance by one.
                                        // With timedGateSeconds 300 and a stored 299, the duration
                                        // becomes 300, and 300 > 300 is false. The next tick
                                        // reaches 301 and marks the trial expired.
                                        timedTrialDuration++;
                                        GCState.setTimedTrialDuration(GCState.getTimedTrialDuration() + 1);
                                        timedTrialExpired = timedTrialDuration > GCConfig.instance.gatesconfig.timedGateSeconds;
                                        GCState.setTimedTrialExpired(timedTrialExpired);
                                    }
                                    // Once expired, the countdown is 0. Otherwise it is the
                                    // seconds left, for example 300 - 120 = 180. A negative
                                    // timedGateSeconds counts as 0.
                                    int countdown = timedTrialExpired ? 0 : Math.max(0, GCConfig.instance.gatesconfig.timedGateSeconds) - timedTrialDuration;
                                    iconWindow.setTimerCountdown(countdown, GCConfig.instance.gatesconfig.timerPosition);

                                    if(timedTrialExpired) {
                                        // Called every second while expired, but it only launches
                                        // the gate when no SDK UI is open and the icon is
                                        // expanded.
                                        showTimedGateIfExpired(true);
                                    }
                                }
                            }
                        });
                    }
                }, 100, 1000);
            }

            log.info("Setup Complete");
        }
    }

    /**
     * Shows the timed gate only when nothing else of DranoZo is open and the icon is expanded.
     * The completion calls this again, so the gate keeps coming back while the trial stays expired
     * and the user is still not a member.
     */
    private static boolean showTimedGateIfExpired(boolean first) {
        // The gate opens only when no other SDK UI is open (uiCounter 0) and the icon is expanded.
        // The trial must be expired, the config timed, and the user neither holds tokens nor is a
        // full member or legacy upgrade.
        if(!tokens.enabled && uiCounter == 0 && iconWindow.isExpanded() && GCConfig.instance.gatesconfig.type == GCConfig.GatesConfig.Type.timed && GCState.isTimedTrialExpired() && !GCState.isLegacyUpgrade() && !GCState.isFullMember()) {
            // The completion calls this method again. As soon as the user becomes a member, or the
            // gate's own UI is still counted, the check fails and the loop ends.
            GateSliderActivity.Launch(getActivity(), "timedgate", GateSliderActivity.getFallbackConfig(), GateSliderActivity.Usage.TimedGate, () -> showTimedGateIfExpired(!first));
            return true;
        }
        return false;
    }

    /**
     * Runs the check once per stored state. If the files directory was last modified before a
     * fixed cutoff, the user is marked as a legacy upgrade and gets full access. Any exception is
     * logged and ignored.
     */
    private static void checkForLegacyInstall(Context context) {
        try {
            if(!GCState.isLegacyCheckDone()) {
                GCState.setLegacyCheckIsDone();
                // The files directory's modification time, in epoch milliseconds, is used to
                // estimate when the app was installed.
                long filesDirTS = context.getFilesDir().lastModified();
                long onboardingTS = 1591221600000L; // June 3rd 10 PM UTC
                if(filesDirTS < onboardingTS) {
                    // files directory was last modified before the cutoff, so the app was installed before it
                    GCState.setIsLegacyUpgrade(true);
                    events().track("Full Game Enabled");
                }
            }
        }
        catch(Exception e) {
            log.error("Failed to check for legacy install", e);
        }
    }

    public static void openFeedbackEmail(Context context) {
        // Each line break is both an HTML break and a newline, so the body reads correctly in HTML
        // and plain-text mail clients.
        String nl = "<br />\n";
        String to = "help@arcade.example";
        String subject = String.format("%s Feedback", GCConfig.instance.dranozo.name);
        StringBuilder body = new StringBuilder(String.format("%s%s---%sPlease do not delete this information:", nl, nl, nl));
        body.append(String.format("%sUser ID: %s", nl, GCState.getUserID()));
        body.append(String.format("%sDevice ID: %s", nl, GCState.getDeviceIdentifier()));
        String patchVersion = "Unknown";
        // SECURITY_PATCH only exists from API 23, so older devices report "Unknown".
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            patchVersion = android.os.Build.VERSION.SECURITY_PATCH;
        }
        body.append(String.format("%sSystem: %s / %s / %s / %s", nl, android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.CODENAME, android.os.Build.VERSION.INCREMENTAL, patchVersion));
        // Every launch event property is appended as "key: value", and a null value is written as
        // "unknown".
        Map<String, Object> launchEvent = getLaunchEventArguments(context);
        for (String key : launchEvent.keySet()) {
            String value = "unknown";
            Object obj = launchEvent.get(key);
            if(obj != null) {
                value = obj.toString();
            }
            body.append(String.format("%s%s: %s", nl, key, value));
        }
        body.append(nl);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // Subject and body are URI-encoded into a mailto link, so spaces, line breaks and colons
        // survive the trip to the mail client.
        emailIntent.setData(Uri.parse(String.format("mailto:%s?subject=%s&body=%s", to, Uri.encode(subject), Uri.encode(body.toString()))));
        try {
            // A chooser lets the user pick a mail app. When no app handles SENDTO, a toast appears
            // instead of a crash.
            context.startActivity(Intent.createChooser(emailIntent, "Please select your mail client:"));
        }
        catch(android.content.ActivityNotFoundException e) {
            log.info("NoEmailClient");
            Toast.makeText(context, "There is no email client installed", Toast.LENGTH_SHORT).show();
        }
    }

    public static void setVolumeCallback(VolumeCallback volumeCallback)
    {
        audioLogic.setVolumeCallback(volumeCallback);
    }

    /**
     * Called one second after the task root resumes without a push link. The checks run in order:
     * membership, main app or open UI; pending onboarding; tokens; timed gate; then two time
     * windows. Only after all of them does an upsell gate open.
     */
    public static void becameActivePopup() {
        // Members, legacy upgrades, the main app, and any time DranoZo UI is already showing
        // never get the upsell here. The main app instead asks for a review once after the last
        // opened game has changed.
        if(GCState.isLegacyUpgrade() || GCState.isFullMember() || isMainApp() || uiCounter != 0) {
            // In the main app, a changed last-opened game means the user played a game since the
            // last check. That triggers a review prompt, subject to its own limits, and the new
            // value becomes the baseline.
            if(isMainApp() && !initialLastOpenedGame.equals(GCState.getLastOpenedGame())) {
                requestReviewIfRelevant();
                initialLastOpenedGame = GCState.getLastOpenedGame();
            }

            return;
        }

        if(showOnboardingWhenReady) {
            return;
        }

        if(tokens.enabled) {
            return;
        }

        if(showTimedGateIfExpired(true)) {
            return;
        }

        // The later of the last popup and the last limited-mode time is used as the reference.
        // With the last popup at minute 0 and limited mode at minute 3, the five-minute window
        // runs from minute 3.
        Date lastPopup = GCState.getLastPopup();
        Date limited = GCState.getLastLimitedMode();
        if(lastPopup != null && (limited == null || !limited.after(lastPopup))) {
            limited = lastPopup;
        }
        if(limited != null) {
            long elapsed = new Date().getTime() - limited.getTime();
            long DranoZoMinute = 60 * 1000;
            if(elapsed < 5 * DranoZoMinute) {
                return;
            }
        }
        // Returning within a minute of leaving the app shows nothing, so quick app switches do not
        // trigger an upsell.
        if(lastActiveResign != null) {
            long elapsed = new Date().getTime() - lastActiveResign.getTime();
            long DranoZoMinute = 60 * 1000;
            if(elapsed < DranoZoMinute) {
                return;
            }
        }
        // The popup time is stored before launching, so the next check measures its five minutes
        // from now.
        GCState.setLastPopup(new Date());

        if(showLimitedModePopup) {
            showLimitedModePopup = false;
            GateSliderActivity.Launch(getActivity(), "playgamelimited", GateSliderActivity.getFallbackConfig(), GateSliderActivity.Usage.PlayGameLimited, () -> {});
        }
        else {
            GateSliderActivity.Launch(getActivity(), "dailyupsell", GateSliderActivity.getFallbackConfig(), GateSliderActivity.Usage.DailyUpsell, () -> {});
        }
    }

    /**
     * Number of open DranoZo UI layers. Every increase needs a matching decrease, because the
     * icon stays hidden and the timers stay frozen while it is not 0.
     */
    private static int uiCounter = 0;
    /**
     * Callers must pair every +n with a matching -n. Setup adds 1 for pending onboarding, and
     * setIconSize removes it; screenshot mode adds 1000 on each resume.
     */
    public static void uiDelta(int delta) {
        uiCounter += delta;
        if(DranoZo.iconWindow != null) {
            DranoZo.iconWindow.setForceHidden(uiCounter != 0);
        }
    }

    /**
     * Shows the rating dialog regardless of how often or how recently it was shown before.
     */
    public static void requestReview() {
        // The forced path skips the count and time limits, but still increases the stored count
        // and moves the next allowed time.
        requestReview(true, getActivity());
    }

    /**
     * Will request app review based on build in criterias. Returns TRUE of review is shown, FALSE if not.
     * @return TRUE if review prompt is displayed
     */
    public static boolean requestReviewIfRelevant() {
        return requestReview(false, getActivity());
    }

    /**
     * Will request app review based on build in criterias. Returns TRUE of review is shown, FALSE if not.
     * @return TRUE if review prompt is displayed
     */
    public static boolean requestReviewIfRelevant(Context givenActivity) {
        return requestReview(false, givenActivity);
    }

    /**
     * A non-forced prompt is allowed only while fewer than three have been shown (count 0, 1 or 2)
     * and the stored next time has passed. The count, next time and open event are updated before
     * the activity is checked, so a null activity still uses up an attempt.
     */
    private static boolean requestReview(boolean force, Context givenActivity){
        final String reviewCountKey = "keyReviewCount";
        int n = Integer.parseInt(GCState.get(reviewCountKey, String.valueOf(0)));
        if(!force && n > 2) {
            return false;
        }

        long now = System.currentTimeMillis() / 1000;

        String nextReviewKey = "keyNextReview";
        // The default of -1 is below any current time, so the first prompt is not blocked by time.
        long targetTimestamp = Long.parseLong(GCState.get(nextReviewKey, String.valueOf(-1)));
        if(!force && now < targetTimestamp) {
            return false;
        }
        GCState.set(reviewCountKey, String.valueOf(n+1));
        // Set next review to be 5 days from now
        GCState.set(nextReviewKey, String.valueOf(now + 432000));

        events().track("Rating Popup Opened");

        if(givenActivity == null) {
            return false;
        }

        String appname = GCConfig.instance.dranozo.name;
        // The main app shows its own name; a game shows the name from its config.
        if(isMainApp()) {
            appname = "DranoZo";
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(givenActivity, R.style.DranoZoAlertDialog));
        dialog.setMessage(String.format("Are you enjoying %s? Rate your DranoZo experience.", appname));
        dialog.setPositiveButton("Rate Us", (dialog1, which) -> {
            events().track("Rating Button Pressed", "Element", "YesLetMeReview");
            // If the main app is installed, the review goes to its store page, otherwise to this
            // app's page.
            if(givenActivity.getPackageManager().getLaunchIntentForPackage("dranozo.app") != null) {
                // DranoZo app is installed. Send to that.
                openGooglePlayPage(givenActivity, "dranozo.app");
            }
            else {
                openGooglePlayPage(givenActivity, givenActivity.getPackageName());
            }
            // Push the next review far into the future
            GCState.set(nextReviewKey, Long.toString(System.currentTimeMillis() / 1000 + 1296000000L));
        });
        // The negative button opens the feedback mail. Neither it nor the user dismissing the
        // dialog tracks a button event; only "Close" does.
        dialog.setNegativeButton("Leave Feedback", (dialog1, which) -> openFeedbackEmail(givenActivity));
        dialog.setNeutralButton("Close", (dialog12, which) -> events().track("Rating Button Pressed", "Element", "Close"));
        dialog.show();

        return true;
    }

    /**
     * First tries to open the page in the Play Store app, then falls back to any viewer for the
     * web page. If that also fails, the current activity's task is moved to the back.
     */
    public static void openGooglePlayPage(Context givenActivity, String pkgname) {
        try {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + pkgname));
                // NEW_TASK allows a non-activity context to start the intent, and the other flags
                // reuse or reset an existing store task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Limiting the intent to the Play Store package makes it throw
                // ActivityNotFoundException when that app is missing, which leads to the web
                // fallback.
                intent.setPackage("com.android.vending");
                givenActivity.startActivity(intent);
            }
            catch (ActivityNotFoundException anfe) {
                //show google play website instead of app
                givenActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkgname)));
            }
        }
        catch(Exception e) {
            getActivity().moveTaskToBack(true);
        }
    }

    /**
     * Tracks a game event. Known actions get their properties attached, any other action
     * is tracked as "Game " followed by the action.
     * @param action - The descriptive name of the event
     * @param contextId - Level number when powerupName is empty for level events, or the onboarding step
     * @param levelNumber - Unused
     * @param mode - Unused
     * @param powerupName - Level name, game mode, power-up or multiplayer type, depending on the action
     * @param customString - Unused
     * @param level - Unused
     */
    public static void logEvent(String action, int contextId, int levelNumber, int mode, String powerupName, String customString, String level) {
        // Level events use contextId as the level only when powerupName is empty. For example,
        // ("Level Started", 3, ..., "") tracks "Game Level Started" with Level 3, while a
        // powerupName "Forest" sends "Forest" instead.
        switch (action) {
            case "Level Started":
                events().track("Game " + action, "Level", powerupName.equals("") ? contextId : powerupName);
                break;
            case "Level Completed":
                events().track("Game " + action, "Level", powerupName.equals("") ? contextId : powerupName);
                break;
            case "Mode Tapped":
                events().track("Game " + action, "Game Mode", powerupName);
                break;
            case "Mode Played":
                events().track("Game " + action, "Game Mode", powerupName);
                break;
            case "Powerup":
                events().track("Game " + action, "Power", powerupName);
                break;
            case "Multiplayer Started":
                events().track("Game " + action, "Type", powerupName);
                break;
            case "Onboarding Step":
                events().track("Game " + action, "Step", contextId);
                break;
            // This action is renamed to "Game Onboarding Completed" rather than being prefixed.
            case "onboarding.complete":
                events().track("Game Onboarding Completed");
                break;
            // Any other action, such as "Bonus", is tracked as "Game Bonus" with no properties.
            default:
                events().track("Game " + action);
        }
    }

    public static void logDebug(String message) {
        gameLog.debug(message);
    }

    public static void logInfo(String message) {
        gameLog.info(message);
    }

    public static void logError(String message, String e) {
        // The error text is wrapped in a new Exception so the logger gets an exception object; its
        // stack trace points to this call, not to the game's error.
        gameLog.error(message, new Exception(e));
    }

    /**
     * Opens a dialog that offers the Legacy Upgrade form to users who previously purchased the game.
     */
    public static void openAlreadyBoughtDialog(final Activity givenActivity) {
        // The positive button opens the legacy upgrade page in a browser, with the user's access
        // token in the query string.
        AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(givenActivity, R.style.DranoZoAlertDialog));
        dialog.setMessage("We're happy to restore full access to " + GCConfig.instance.dranozo.name + " if you've previously purchased the game.\n\nJust fill out the Legacy Upgrade form and we'll take care of the request shortly.");
        dialog.setPositiveButton("open Legacy Upgrade form", (dialog1, which) -> {
            try {
                // The token is URL-encoded so it fits in the query string.
                String token = URLEncoder.encode(GCState.getAccessToken(), "ASCII");
                String secureUrl = "https://" + mainsitehost + "/legacyupgrade" + "?token=" + token;
                // Only the address without the token is logged.
                log.info("https://" + mainsitehost + "/legacyupgrade");
                givenActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(secureUrl)));
            }
            catch(android.content.ActivityNotFoundException e) {
                Toast.makeText(givenActivity, "No application can handle this request. Please install a webbrowser",  Toast.LENGTH_LONG).show();
                log.error("could not find internet activity (1)", e);
            }
            catch(UnsupportedEncodingException e) {
                Toast.makeText(givenActivity, "No application can handle this request. Please install a webbrowser",  Toast.LENGTH_LONG).show();
                log.error("could not find internet activity (2)", e);
            }
        });
        dialog.setNeutralButton("Close", (dialog12, which) -> {});
        dialog.show();
    }

    /**
     *  Will open in-app view with the list of available games we have.
     */
    public static void openMoreGames() {
        events().track("Opened More Games");
        AppActivity.Launch(getActivity(), null);
    }

    /**
     * Global share method, gives you the ability to use system share facilities of Android.
     * You can share text and optionally an image.
     */
    public static void share(String contents, String tagline, String imageFile) {
        // The image, when given, is attached as a PNG stream. The subject holds contents and the
        // text holds tagline. Without an image no MIME type is set on the intent.
        events().track("Share Initiated");
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        if(imageFile != null) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageFile));
            sendIntent.setType("image/png");
        }
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, contents);
        sendIntent.putExtra(Intent.EXTRA_TEXT,    tagline);
        // Started with request code 42 from the current activity.
        DranoZo.getActivity().startActivityForResult(sendIntent, 42);
    }

    public interface AdCompletionCallback { void onCompleted(); }

    /**
     * This method will display an ad to the user. After an ad, at least 3 minutes need
     * to elapse before the next ad can appear.
     * @param tag - Tag of the form {dranozo:ad.identifier}
     * @param completion - this callback gets called when showAd completes, this works the same way as showGate
     */
    public static void showAd(String tag, final AdCompletionCallback completion) {
        // Ads are skipped for legacy upgrades and for users who have never had a review prompt
        // (stored count 0). The tag is only validated after that check, so an invalid tag does not
        // throw for those users.
        final String reviewCountKey = "keyReviewCount";
        int n_reviews = Integer.parseInt(GCState.get(reviewCountKey, String.valueOf(0)));
        if(GCState.isLegacyUpgrade() || n_reviews == 0) {
            completion.onCompleted();
            return;
        }
        // validates the tag
        new TagParser(tag, "ad");
        // In development mode, option 0 shows a real ad without the cooldown and membership
        // checks, and option 1 completes without an ad.
        if(developmentMode) {
            showMultipleChoices(R.string.developer_mode_ad_header, R.array.developer_mode_ad_options, (dialog, which) -> {
                switch(which) {
                    case 0:
                        showAdInternal(tag, completion);
                        break;
                    case 1:
                        completion.onCompleted();
                        break;
                    default:
                }
            });
            return;
        }
        // Inside the three-minute cooldown the callback runs immediately, with no ad.
        if(nextAd != null && new Date().before(nextAd)) {
            completion.onCompleted();
            return;
        }
        if(GCState.isFullMember()) {
            completion.onCompleted();
            return;
        }
        // The cooldown starts before the ad is fetched, so it also applies when no ad is available
        // and showAdInternal completes at once.
        nextAd = new Date(System.currentTimeMillis() + 1000 * 60 * 3); // ads available every 3 minutes
        showAdInternal(tag, completion);
    }

    /**
     * The dialog is built on the current activity's UI thread, so callers on other threads can use
     * it. The listener receives the index of the chosen array entry.
     */
    public static void showMultipleChoices(int choicesTitle, int choicesArray, DialogInterface.OnClickListener onClickListener) {
        final Activity givenActivity = getActivity();
        givenActivity.runOnUiThread(() -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(givenActivity, R.style.DranoZoAlertDialog));
            dialog.setTitle(choicesTitle)
                .setItems(choicesArray, onClickListener);
            AlertDialog alert = dialog.create();
            alert.show();
        });
    }

    public static Activity getActivity() {
        return currentActivity;
    }

    public static void showOnboarding() {
        Activity activity = getActivity();
        // The main app gets app onboarding and a game gets game onboarding, both launched from the
        // current activity.
        OnboardingActivity.Usage usage = isMainApp() ? OnboardingActivity.Usage.AppOnboarding : OnboardingActivity.Usage.GameOnboarding;
        OnboardingActivity.Launch(activity, usage, null);
    }

    private static void showAdInternal(final String tag, final AdCompletionCallback completion) {
        // With no ad loaded, the completion runs at once and nothing is shown.
        final GCAds.Ad currentAd = ads.getCurrentAd();
        if(currentAd != null) {
            // validates the tag
            new TagParser(tag, "ad");
            // Each beginDranoZoUI call is matched by endDranoZoUI when the ad finishes. The next
            // ad is requested from the connection before the game's completion runs.
            audioLogic.beginDranoZoUI();
            AdViewActivity.Launch(getActivity(), currentAd, new AdViewActivity.Callback() {
                @Override
                public void onAdShown(int adId, boolean wasClicked) {
                    audioLogic.endDranoZoUI();
                    connection.fetchAd();
                    log.debug("Now calling showAd completion handler");
                    completion.onCompleted();
                }

                @Override
                public void onAdAction(final GCAds.Ad ad) {
                    log.info("ad action:(" + ad.action + "): " + ad.actionValue);
                    // Only appstore and url actions open something; any other action is just
                    // logged.
                    switch(ad.action) {
                        case appstore:
                            openGooglePlayPage(getActivity(), ad.actionValue);
                            break;
                        case url:
                            Intent gotoUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.actionValue));
                            getActivity().startActivity(gotoUrl);
                    }
                }
            });
            // Tracked right after the ad screen is launched, not when it closes.
            events().track("Ad Opened", "Ad Type", currentAd.type, "Ad URL", currentAd.url, "Ad Action", currentAd.actionValue);
        }
        else {
            completion.onCompleted();
        }
    }

    /**
     * Turns activity callbacks into app-level events. The three flags make launch, resume and
     * pause fire once per transition rather than once per activity.
     */
    static class LifecycleListener implements Application.ActivityLifecycleCallbacks {

        /**
         * paused is set on any activity pause and cleared on any start or task-root resume.
         * resumed is cleared when the app goes to the background. launched is set once and never
         * cleared.
         */
        private boolean paused;
        private boolean launched;
        private boolean resumed;

        private LifecycleListener() {}

        public enum AppEvent {
            AppPaused, AppLaunched, AppResumed, AppDestroyed, OnLowMemory
        }

        /**
         * Tracks the event and allows reconnects only while the app is launched or resumed.
         * Pausing also silences SDK audio. The environment and screenshot checks below run for
         * every event.
         */
        private void handleAppEvent(AppEvent event) {
            switch(event) {
                case AppPaused:
                    events().track("android.apppaused");
                    if (connection != null)
                        connection.setAllowReconnect(false);
                    audioLogic.deactivateAudio();
                    break;
                case AppLaunched:
                    events().track("android.applaunched");
                    if (connection != null)
                        connection.setAllowReconnect(true);
                    break;
                case AppResumed:
                    events().track("android.appresumed");
                    if (connection != null)
                        connection.setAllowReconnect(true);
                    break;
                case AppDestroyed:
                    events().track("android.appdestroyed");
                    if (connection != null)
                        connection.setAllowReconnect(false);
                    break;
                case OnLowMemory:
                    events().track("android.onlowmemory");
                    break;
                default:
                    log.debug("Unknown app event: " + event);
                    events().track(event.toString());
            }

            final String env = setupEnv();
            // The check only runs once setup has stored an environment. Choosing OK kills the
            // process so the next start uses the new hosts.
            if(!env.equals("undefined") && !env.equals(GCState.getEnvironment())) {
                // Environment changed since setup; the app has to be restarted
                new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DranoZoAlertDialog))
                        .setTitle("Need Restart")
                        .setMessage("You've changed DranoZo environment from " + env + " to " + GCState.getEnvironment() + " and will need to restart this app for changes to take effect.")
                        .setNeutralButton(android.R.string.ok, (dialog, which) -> {
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(1);
                        })
                        .show();
            }

            if(event == AppEvent.AppResumed) {
                if(isScreenshotMode()) {
                    // Screenshot mode adds 1000 to the UI counter on each resume, which keeps the
                    // icon hidden, the timers frozen and popups suppressed.
                    uiDelta(1000);
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // DranoZo's own screens and the billing proxy are never stored as the current
            // activity. SDK UI therefore always launches from a game or app activity.
            if(!(activity instanceof GCActivity) && !(activity instanceof ProxyBillingActivity)) {
                currentActivity = activity;
            }

            // Only the task root drives resume handling, so DranoZo screens stacked above it do
            // not re-trigger popups or push handling.
            if(activity.isTaskRoot()) {
                // Resume handling runs for the task root, but AppResumed is only tracked the first
                // time after the app returns from the background.
                paused = false;
                if(!resumed) {
                    handleAppEvent(AppEvent.AppResumed);
                    resumed = true;
                }

                // On each task-root resume, the SDK checks for new purchases and installs the icon
                // window into the activity.
                subscriptions.checkForNewPurchases();
                iconWindow.installInActivity(activity);

                events().amplitude.onFocus(false);

                // A push link with an external host opens in a viewer, a link to the own domain
                // opens in-app in game apps, and otherwise the upsell check is scheduled.
                Uri url = GCFirebaseMessagingService.processActivityResumed(activity.getIntent());
                if(url != null && !url.getHost().equals("arcade.example")) {
                    Intent viewURL = new Intent(Intent.ACTION_VIEW);
                    viewURL.setData(url);
                    getActivity().startActivity(viewURL);
                }
                else if(!DranoZo.isMainApp() && url != null && url.getHost().equals("arcade.example")) {
                    // URL points to an own page; open it in-app
                    if(url.getPath().equals("/subscribe")) {
                        // The subscribe path opens the push upsell gate; any other own-domain path
                        // opens in the in-app screen.
                        GateSliderActivity.Launch(activity, "pushupsell", GateSliderActivity.getFallbackConfig(), GateSliderActivity.Usage.Push, () -> {});
                    }
                    else {
                        AppActivity.Launch(activity, url);
                    }
                }
                else {
                    becameActiveHandler.removeCallbacksAndMessages(null); // remove any pending posts
                    // Clearing pending posts first means quick resume sequences produce only one
                    // upsell check, one second after the last resume.
                    becameActiveHandler.postDelayed(() -> becameActivePopup(), 1000);
                }
            }

            // Audio and Adjust are resumed for every activity, not only the task root.
            audioLogic.reactivateAudio();
            Adjust.onResume();
        }

        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        public void onActivityStarted(Activity activity) {
            if(!launched) {
                // AppLaunched fires on the first start of any activity in the process.
                handleAppEvent(AppEvent.AppLaunched);
                launched = true;
            }
            // When moving between activities, the new one starts before the old one stops, which
            // clears paused. AppPaused in onActivityStopped therefore only fires when no new
            // activity has started, meaning the app left the foreground.
            paused = false;
        }

        public void onActivityPaused(Activity activity) {
            paused = true;

            Adjust.onPause();
        }

        public void onActivityStopped(Activity activity) {
            if(paused) {
                handleAppEvent(AppEvent.AppPaused);
                // Records when the app went to the background; becameActivePopup waits a minute
                // after this.
                lastActiveResign = new Date();
                resumed = false;
            }
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        public void onActivityDestroyed(Activity activity) {
            // Only destroying the task root counts as the app being destroyed; other activities
            // closing do not.
            if(activity.isTaskRoot()) {
                handleAppEvent(DranoZo.LifecycleListener.AppEvent.AppDestroyed);
            }
        }
    }

    /**
     * Created with no looper, so it binds to the looper of the thread that loads this class and
     * runs the delayed upsell check there.
     */
    private static final Handler becameActiveHandler = new Handler();

    public interface GateCompletionCallback {
        /**
         * completed is true when the user may access the gated content.
         */
        void onCompleted(boolean completed);
    }

    /**
     * Parses tags of the form {dranozo:<type>.<identifier>} and rejects any whose type is not the
     * expected one.
     */
    private static class TagParser {

        String type;
        String identifier;

        TagParser(String tag, String expecting) {
            // Splitting on any of '{', ':', '.' or '}' turns "{dranozo:gate.shop}" into ["",
            // "dranozo", "gate", "shop"]. The leading brace leaves an empty first element, which
            // is why the checks start at index 1. An identifier that itself contains a dot is cut
            // at that dot, so "{dranozo:gate.a.b}" gives the identifier "a".
            String[] components = tag.split("[{:.}]");
            // A malformed tag or the wrong type throws a RuntimeException with the expected
            // format, so every caller that builds a TagParser also validates its tag.
            if(components.length < 4 || !components[1].equals("dranozo") || !components[2].equals(expecting) || components[3] == null) {
                throw new RuntimeException("The given tag \"" + tag + "\" was invalid for this call; you have to use {dranozo:" + expecting + ".identifier-goes-here}");
            }
            this.type = components[2];
            this.identifier = components[3];
        }
    }

    /**
     * Legacy upgrades pass before the tag is checked. Everyone else gets tag validation, and the
     * result is full membership.
     */
    public static boolean checkGate(String tag) {
        if(GCState.isLegacyUpgrade()) {
            return true;
        }
        // validates the tag
        new DranoZo.TagParser(tag, "gate");
        return GCState.isFullMember();
    }

    /**
     * Checks run in order: the tokens flow, legacy upgrade, the development chooser, then the gate
     * for non-members. Full members complete with true and a "Pro Feature Accessed" event.
     */
    public static void showGate(String tag, final GateCompletionCallback completion) {
        if(tokens.enabled) {
            tokens.showGate(tag, completion);
            return;
        }

        if(GCState.isLegacyUpgrade()) {
            completion.onCompleted(true);
            return;
        }

        if(developmentMode) {
            // Options 0 and 1 show a regular or hard gate, while 2 and 3 complete with true or
            // false without showing anything.
            showMultipleChoices(R.string.developer_mode_gate_header, R.array.developer_mode_gate_options, (dialog, which) -> {
                switch(which) {
                    case 0:
                        showGateInternal(tag, completion, GateSliderActivity.Usage.Gate);
                        break;
                    case 1:
                        showGateInternal(tag, completion, GateSliderActivity.Usage.HardGate);
                        break;
                    case 2:
                        completion.onCompleted(true);
                        break;
                    case 3:
                        completion.onCompleted(false);
                        break;
                }
            });
            return;
        }
        else if(!GCState.isFullMember()) {
            showGateInternal(tag, completion, GateSliderActivity.Usage.Gate);
        }
        else {
            DranoZo.events().track("Pro Feature Accessed", "Gate Name", tag);
            completion.onCompleted(true);
        }
    }

    private static void showGateInternal(final String tag, final GateCompletionCallback completion, GateSliderActivity.Usage usage) {
        final TagParser parser = new TagParser(tag, "gate");
        // Gate settings are looked up by the tag identifier, with the fallback config used when
        // none is defined. The gate is named from the tag, such as "gate.shop".
        GCConfig.GateConfig.GateType gc = GCConfig.instance.gates.gateTypes.get(parser.identifier);
        if(gc == null) {
            gc = GateSliderActivity.getFallbackConfig();
        }
        // After the gate closes, the completion reports access based on membership or legacy
        // status at that moment.
        GateSliderActivity.Launch(getActivity(), parser.type + "." + parser.identifier, gc, usage, () -> completion.onCompleted((GCState.isFullMember() || GCState.isLegacyUpgrade())));
    }

    /**
     Setup the icon size - this is easier to do in Unity
     @param sizeIndex index for icon size
     */
    public static void setIconSize(int sizeIndex) {
        // The timed gate is checked before the new size is applied, so it uses the icon's previous
        // expanded state.
        showTimedGateIfExpired(true);

        iconWindow.setExpanded(sizeIndex == ICON_Large);
        if(sizeIndex == ICON_Large) {
            // The first expansion after a pending onboarding opens onboarding and removes the +1
            // that setup added to the UI counter.
            if (showOnboardingWhenReady)
            {
                showOnboardingWhenReady = false;
                showOnboarding();
                uiDelta(-1);
            }
            else if (requestReviewAfter > 0 && (System.currentTimeMillis()/1000) - requestReviewAfter > 0) {
                requestReviewAfter = -1;
                requestReviewIfRelevant();
            }
        }
    }

    /**
     * Acts only when GCState.saveTokens returns true. It then optionally reconnects and logs the
     * push token, updates the tracked user, and refreshes the main app's current screen if one
     * exists.
     */
    public static void saveTokens(String tokens, boolean andReconnect) {
        if(GCState.saveTokens(tokens)) {
            if(andReconnect && connection != null) {
                connection.reconnect();
                GCFirebaseMessagingService.logTokenIfPossible();
            }
            DranoZo.events().trackUser(GCState.getUserID());
            AppActivity act = AppActivity.current.get();
            if(act != null && isMainApp()) {
                act.updateView();
            }
        }
    }

    public static boolean hasUiVisible() {
        // True while any SDK UI is counted as open; a negative counter also reads as false.
        return uiCounter > 0;
    }

    /**
     * Builds the properties sent with launch events and appended to feedback mails. App Size is -1
     * when the package size cannot be read.
     */
    static Map<String, Object> getLaunchEventArguments(Context ctx) {
        long fileSize = -1;
        try {
            fileSize = ApkInfoUtils.getAppSizeInMB(ctx);
        }
        catch(PackageManager.NameNotFoundException e) {
            // ignore this exception, leave fileSize at -1
        }

        Map<String, Object> props = new HashMap<>();
        props.put("Build Type", GCConfig.instance.dranozo.mode);
        props.put("Internet", Connectivity.getInternetString(ctx));
        props.put("App Size", Long.toString(fileSize));
        props.put("Is Full Member", GCState.isFullMember());
        props.put("SDK Version", getSdkVersion());
        props.put("App Version", ApkInfoUtils.getAppVersion(ctx));
        props.put("Is Legacy Upgrade", GCState.isLegacyUpgrade());
        return props;
    }
}
