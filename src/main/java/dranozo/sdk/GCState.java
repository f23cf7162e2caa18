/*
 * Keeps SDK session, membership, trial, token and settings values as string entries, converting
 * booleans, numbers and dates to and from strings in each getter and setter. setup must run first
 * with a Context: it creates both preference stores, loads or generates the device id, and starts
 * a one-second timer that tracks foreground and background transitions. The preference accessors
 * dereference the stores created in setup, so calling one before setup throws
 * NullPointerException. saveTokens parses a pipe-separated token string into the session fields,
 * and hasSession checks that those fields are present and agree.
 */
package dranozo.sdk;

import android.app.ActivityManager;
import android.content.Context;

import dranozo.sdk.preferences.GCPrivatePreferences;
import dranozo.sdk.preferences.GCSharedPreferences;
import dranozo.sdk.utilities.DeviceID;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Static store for SDK state, backed by a shared and a private preference store. Most keys get
 * keyPrefix prepended. "deviceid", "dranozo.environment" and "legacyCheckDone" do not, so they
 * read the same whatever the prefix is.
 */
public class GCState
{
    /**
     * Read on every prefixed access, so changing it later makes those accessors read and write a
     * separate set of entries; values stored under the earlier prefix stay in the store but are no
     * longer reached.
     */
    public static String keyPrefix = "";

    private static GCSharedPreferences sharedPreferences;
    private static GCPrivatePreferences privatePreferences;
    private static String _deviceIdentifier; // Cached device id, kept in sync with the stored one.
    /**
     * Kept for the life of the process once setup has run; its task runs on the Timer's own
     * thread, not the main thread.
     */
    private static Timer _timer;

    public static void setup(Context context) {
        // The null check makes setup run its body only once; a later call, even with another
        // Context, changes nothing.
        if (GCState.sharedPreferences == null) {
            GCState.sharedPreferences = new GCSharedPreferences(context);
            GCState.privatePreferences = new GCPrivatePreferences(context);
            GCState._deviceIdentifier = GCState.sharedPreferences.getValueForKey("deviceid", "");
            // When the stored id fails DeviceID.isValid, a new one is made and written back, so
            // later launches read the same id and the cache matches the store.
            if (!DeviceID.isValid(GCState._deviceIdentifier)) {
                GCState._deviceIdentifier = DeviceID.make();
                GCState.sharedPreferences.setValueForKey("deviceid", GCState._deviceIdentifier);
            }

            // Start application/game background/foreground detection.
            GCState._timer = new Timer();
            // Zero initial delay and a 1000 ms period, so the first background check happens at
            // once; fixed-rate scheduling runs missed ticks to catch up after a stall.
            GCState._timer.scheduleAtFixedRate(new TimerTask(){
                @Override
                public void run() {
                    timerFunction();
                }
            }, 0, 1000);
        }
    }

    /**
     * Any stored value other than exactly "1", including the "" the setter writes for false, reads
     * as false.
     */
    public static boolean getIsFirstLaunchedTracked() {
        return GCState.sharedPreferences.getValueForKey(keyPrefix + "firstlaunch", "").equals("1");
    }
    public static void setIsFirstLaunchedTracked(boolean value) {
        GCState.sharedPreferences.setValueForKey(keyPrefix + "firstlaunch", !value ? "" : "1");
    }

    /**
     * Unprefixed key, so the environment is shared by every keyPrefix.
     */
    public static String getEnvironment() {
        return GCState.sharedPreferences.getValueForKey("dranozo.environment", "");
    }
    public static void setEnvironment(String value) {
        GCState.sharedPreferences.setValueForKey("dranozo.environment", value);
    }

    // Whether or not the app is initialized.
    public static void setAppInitialized(boolean value) {
        // Private store, encoded as "true" or ""; the getter compares with "true".
        GCState.privatePreferences.setValueForKey(keyPrefix + "appinitialized", !value ? "" : "true");
    }
    public static Boolean getAppInitialized() {
        return GCState.privatePreferences.getValueForKey(keyPrefix + "appinitialized", "").equals("true");
    }

    // True if this is a legacy upgrade.
    public static void setIsLegacyUpgrade(boolean value) {
        GCState.privatePreferences.setValueForKey(keyPrefix + "legacyupgrade", !value ? "" : "true");
    }
    public static Boolean isLegacyUpgrade() {
        return GCState.privatePreferences.getValueForKey(keyPrefix + "legacyupgrade", "").equals("true");
    }

    // The gates configuration as JSON.
    public static String getGatesConfigJSON() {
        return GCState.privatePreferences.getValueForKey(keyPrefix + "gatesconfigjson", "");
    }
    public static void setGatesConfigJSON(String value) {
        GCState.privatePreferences.setValueForKey(keyPrefix + "gatesconfigjson", value);
    }

    // Time of the last popup.
    public static Date getLastPopup() {
        // A null default separates "never set" from a stored time.
        String lastpopupTimestamp = GCState.sharedPreferences.getValueForKey(keyPrefix + "lastpopup", null);
        // The value is epoch milliseconds as a decimal string, e.g. "1500" becomes new Date(1500);
        // a non-numeric stored value makes Long.parseLong throw NumberFormatException.
        return lastpopupTimestamp == null ? null : new Date(Long.parseLong(lastpopupTimestamp));
    }
    public static void setLastPopup(Date value) {
        // A null Date is passed to the store as a null value instead of a timestamp string.
        GCState.sharedPreferences.setValueForKey(keyPrefix + "lastpopup", value == null ? null:Long.toString(value.getTime()));
    }

    // Time limited mode was last shown.
    public static Date getLastLimitedMode() {
        String lastLimitedModeTimestamp = GCState.sharedPreferences.getValueForKey(keyPrefix + "lastlimitedmode", null);
        // Same epoch-millisecond encoding as getLastPopup.
        return lastLimitedModeTimestamp == null ? null : new Date(Long.parseLong(lastLimitedModeTimestamp));
    }
    public static void setLastLimitedMode(Date value) {
        GCState.sharedPreferences.setValueForKey(keyPrefix + "lastlimitedmode", value == null ? null:Long.toString(value.getTime()));
    }

    // The outcome of experiments.
    public static String getExperiments() {
        return GCState.sharedPreferences.getValueForKey(keyPrefix + "experiments", "");
    }
    public static void setExperiments(String value) {
        GCState.sharedPreferences.setValueForKey(keyPrefix + "experiments", value);
    }

    // The experiments override.
    public static String getExperimentsOverride() {
        return GCState.sharedPreferences.getValueForKey(keyPrefix + "experimentsoverride", "");
    }
    public static void setExperimentsOverride(String value) {
        GCState.sharedPreferences.setValueForKey(keyPrefix + "experimentsoverride", value);
    }

    public static String getLastOpenedGame() {
        return GCState.sharedPreferences.getValueForKey(keyPrefix + "lastopenedgame", "");
    }
    public static void setLastOpenedGame(String value) {
        GCState.sharedPreferences.setValueForKey(keyPrefix + "lastopenedgame", value);
    }

    public static boolean isForceDevMode() {
        return GCState.sharedPreferences.getValueForKey(keyPrefix + "forcedevmode", "").equals("1");
    }

    /**
     * The Boolean parameter is unboxed, so passing null throws NullPointerException.
     */
    public static void setForceDevMode(Boolean value) {
        GCState.sharedPreferences.setValueForKey(keyPrefix + "forcedevmode", value ? "1" : "");
    }

    public static boolean isScreenshotMode() {
        return GCState.sharedPreferences.getValueForKey(keyPrefix + "screenshotmode", "").equals("1");
    }
    public static void setScreenshotMode(Boolean value) {
        GCState.sharedPreferences.setValueForKey(keyPrefix + "screenshotmode", value ? "1" : "");
    }

    public static boolean isCheatModeEnabled() {
        return GCState.sharedPreferences.getValueForKey(keyPrefix + "cheatmode", "").equals("1");
    }

    public static void setCheatMode(Boolean value) {
        GCState.sharedPreferences.setValueForKey(keyPrefix + "cheatmode", value ? "1" : "");
    }

    public static boolean getForceOnboarding() {
        return GCState.sharedPreferences.getValueForKey(keyPrefix + "forceonboardingflow", "").equals("1");
    }

    public static void setForceOnboarding(Boolean value) {
        GCState.sharedPreferences.setValueForKey(keyPrefix + "forceonboardingflow", value ? "1" : "");
    }

    /**
     * Depends on the "1" encoding of the member type; the "0" that saveTokens writes on logout
     * reads as not a full member.
     */
    public static boolean isFullMember() {
        return getMemberType().equals("1");
    }

    // If the user has seen the welcome message, or not.
    public static boolean getHasSeenWelcomeMessage() {
        return GCState.sharedPreferences.getValueForKey(keyPrefix + "seenwelcomemessage", "").equals("1");
    }

    public static void setHasSeenWelcomeMessage(boolean value) {
        // Writes "0" rather than "" for false; the getter only checks for "1", so both read as
        // false.
        GCState.sharedPreferences.setValueForKey(keyPrefix + "seenwelcomemessage", value ? "1":"0");
    }

    public static int getMinutesSpentTotal() {
        String minutesSpent = GCState.sharedPreferences.getValueForKey(keyPrefix + "minutesspenttotal", null);
        // A missing entry gives 0, while a non-integer string makes Integer.parseInt throw
        // NumberFormatException.
        return minutesSpent == null ? 0:Integer.parseInt(minutesSpent);
    }
    public static void setMinutesSpentTotal(int value) {
        GCState.sharedPreferences.setValueForKey(keyPrefix + "minutesspenttotal", Integer.toString(value));
    }
    public static int getMinutesSpentLastMilestone() {
        String minutesSpent = GCState.sharedPreferences.getValueForKey(keyPrefix + "minutesspentlastmilestone", null);
        return minutesSpent == null ? 0:Integer.parseInt(minutesSpent);
    }
    public static void setMinutesSpentLastMilestone(int value) {
        GCState.sharedPreferences.setValueForKey(keyPrefix + "minutesspentlastmilestone", Integer.toString(value));
    }

    public static boolean isTimedGatesUserInfoNotificationClosed() {
        boolean result = false;
        String notificationClosed = GCState.privatePreferences
                .getValueForKey(keyPrefix + "timedgateuserinfonotificationclosed", "false");
        // Boolean.parseBoolean is true only for "true" in any letter case, so any other stored
        // text reads as false.
        if (notificationClosed != null) {
            result = Boolean.parseBoolean(notificationClosed);
        }
        return result;
    }
    public static void setTimedGatesUserInfoNotificationClosed(boolean value) {
        GCState.privatePreferences.setValueForKey(keyPrefix + "timedgateuserinfonotificationclosed", value ? "true" : "false");
    }
    public static int getTimedTrialDuration() {
        // Defaults to "0", so an unset duration reads as 0.
        String timedTrialDuration = GCState.privatePreferences.getValueForKey(keyPrefix + "timedTrialDuration", "0");
        return timedTrialDuration == null ? 0:Integer.parseInt(timedTrialDuration);
    }
    public static void setTimedTrialDuration(int value) {
        GCState.privatePreferences.setValueForKey(keyPrefix + "timedTrialDuration", Integer.toString(value));
    }
    // Will always return false if cheat mode is enabled.
    public static boolean isTimedTrialExpired() {
        boolean result = false;
        String isTimedTrialExpired = GCState.privatePreferences.getValueForKey(keyPrefix + "timedTrialExpired", "false");

        // Cheat mode is checked first and hides the stored flag without changing it; turning cheat
        // mode off makes the stored value visible again.
        if (!GCState.isCheatModeEnabled() && isTimedTrialExpired != null) result = Boolean.parseBoolean(isTimedTrialExpired);
        return result;
    }
    public static void setTimedTrialExpired(boolean value) {
        GCState.privatePreferences.setValueForKey(keyPrefix + "timedTrialExpired", value ? "true" : "false");
    }

    // Saved ad metadata.
    public static String getSavedAdMetaData() {
        // Uses a null default, so callers get null when no metadata has been saved.
        return GCState.privatePreferences.getValueForKey(keyPrefix + "lastad", null);
    }
    public static void setSavedAdMetaData(String value) {
        GCState.privatePreferences.setValueForKey(keyPrefix + "lastad", value);
    }

    // The current access token.
    public static String getAccessToken() {
        return GCState.privatePreferences.getValueForKey(keyPrefix + "accesstoken", "");
    }
    public static void setAccessToken(String value) {
        GCState.privatePreferences.setValueForKey(keyPrefix + "accesstoken", value);
    }
    // The current access token session id.
    // Used to verify that the access token belongs to the shared session.
    public static String getAccessTokenSessionID() {
        return GCState.privatePreferences.getValueForKey(keyPrefix + "accesstokensessionid", "");
    }
    public static void setAccessTokenSessionID(String value) {
        GCState.privatePreferences.setValueForKey(keyPrefix + "accesstokensessionid", value);
    }
    // Returns the users previously saved game music volume. Default is 1.
    public static float getGameMusicVolume() {
        // The stored text goes through Float.parseFloat, e.g. 0.5f is saved as "0.5" and read back
        // as 0.5; unset reads as 1.0.
        return Float.parseFloat(GCState.privatePreferences.getValueForKey(keyPrefix + "gamemusicvolume", "1.0"));
    }
    public static void setGameMusicVolume(float value) {
        GCState.privatePreferences.setValueForKey(keyPrefix + "gamemusicvolume", Float.toString(value));
    }

    // Returns the users previously saved game sound fx volume. Default is 1.
    public static float getGameSoundFxVolume() {
        return Float.parseFloat(GCState.privatePreferences.getValueForKey(keyPrefix + "gamesoundfxvolume", "1.0"));
    }
    public static void setGameSoundFxVolume(float value) {
        GCState.privatePreferences.setValueForKey(keyPrefix + "gamesoundfxvolume", Float.toString(value));
    }

    // Holds the value of whether the legacy check has already been done.
    public static boolean isLegacyCheckDone() {
        // Unprefixed and stored as "yes", and no setter in this class writes it back to "no", so
        // once set it reads true for every prefix.
        return GCState.privatePreferences.getValueForKey("legacyCheckDone", "no").equals("yes");
    }
    public static void setLegacyCheckIsDone() {
        GCState.privatePreferences.setValueForKey("legacyCheckDone", "yes");
    }

    public static String getTokenState() {
        return GCState.sharedPreferences.getValueForKey(keyPrefix + "tokenstate", "");
    }
    public static void setTokenState(String value) {
        GCState.sharedPreferences.setValueForKey(keyPrefix + "tokenstate", value);
    }
    public static int getTokenSecondsLeft() {
        // Integer.parseInt has no null guard here, unlike getMinutesSpentTotal.
        return Integer.parseInt(GCState.sharedPreferences.getValueForKey(keyPrefix + "tokensecondsleft", "0"));
    }
    public static void setTokenSecondsLeft(int value) {
        GCState.sharedPreferences.setValueForKey(keyPrefix + "tokensecondsleft", Integer.toString(value));
    }

    // Tokens left.
    public static int getTokenCount() {
        return Integer.parseInt(GCState.sharedPreferences.getValueForKey(keyPrefix + "tokencount", "0"));
    }
    public static void setTokenCount(int value) {
        GCState.sharedPreferences.setValueForKey(keyPrefix + "tokencount", Integer.toString(value));
    }
    // Current shared session id.
    public static String getSharedSessionID() {
        return GCState.sharedPreferences.getValueForKey(keyPrefix + "sharedsessionid", "");
    }
    public static void setSharedSessionID(String value) {
        GCState.sharedPreferences.setValueForKey(keyPrefix + "sharedsessionid", value);
    }
    public static String getSharedSessionToken() {
        return GCState.sharedPreferences.getValueForKey(keyPrefix + "sharedsessiontoken", "");
    }
    public static void setSharedSessionToken(String value) {
        GCState.sharedPreferences.setValueForKey(keyPrefix + "sharedsessiontoken", value);
    }
    // Member type; '1' means full member.
    public static String getMemberType() {
        return GCState.sharedPreferences.getValueForKey(keyPrefix + "membertype", "");
    }
    public static void setMemberType(String value) {
        GCState.sharedPreferences.setValueForKey(keyPrefix + "membertype", value);
    }

    public static String getUserID() {
        return GCState.sharedPreferences.getValueForKey(keyPrefix + "userid", "");
    }
    public static void setUserID(String value) {
        GCState.sharedPreferences.setValueForKey(keyPrefix + "userid", value);
    }

    public static boolean getHasEmail() {
        return GCState.sharedPreferences.getValueForKey(keyPrefix + "hasemail", "").equals("true");
    }
    public static void setHasEmail(boolean value) {
        GCState.sharedPreferences.setValueForKey(keyPrefix + "hasemail", value ? "true":"");
    }

    public static boolean getHadTrial() {
        return GCState.sharedPreferences.getValueForKey(keyPrefix + "hadtrial", "").equals("true");
    }
    public static void setHadTrial(boolean value) {
        GCState.sharedPreferences.setValueForKey(keyPrefix + "hadtrial", value ? "true":"");
    }

    public static boolean getHadPaidSubscription() {
        return GCState.sharedPreferences.getValueForKey(keyPrefix + "hadpaidsubscription", "").equals("true");
    }
    public static void setHadPaidSubscription(boolean value) {
        GCState.sharedPreferences.setValueForKey(keyPrefix + "hadpaidsubscription", value ? "true":"");
    }

    // The stored plans.
    public static String getPlans() {
        return GCState.sharedPreferences.getValueForKey(keyPrefix + "plans", "");
    }
    public static void setPlans(String value) {
        GCState.sharedPreferences.setValueForKey(keyPrefix + "plans", value);
    }

    public static String getGamePausedURL() {
        return GCState.sharedPreferences.getValueForKey(keyPrefix + "gamepausedurl", "");
    }
    public static void setGamePausedURL(String value) {
        GCState.sharedPreferences.setValueForKey(keyPrefix + "gamepausedurl", value);
    }

    /**
     * Null until setup has run, because the cache is filled only there.
     */
    public static String getDeviceIdentifier() {
        // Returns the currently cached device identifier.
        return GCState._deviceIdentifier;
    }

    // Returns whether or not we know about a session and know all needed information about it, or not.
    public static boolean hasSession() {
        // All of the following must be set, and the access token must belong to the shared session.
        if (
                getAccessToken().equals("") ||
                        getAccessTokenSessionID().equals("") ||
                        getSharedSessionToken().equals("") ||
                        getSharedSessionID().equals("") ||
                        !getAccessTokenSessionID().equals(getSharedSessionID())
        ) {
            // On a session id mismatch, clear the access token and its session id.
            if (!getAccessTokenSessionID().equals(getSharedSessionID())) {
                // Clearing both fields means a stale token cannot pass later checks; e.g. token
                // session "A" against shared session "B" clears the token and returns false, and
                // the access token stays empty until saveTokens stores a new one.
                setAccessToken("");
                setAccessTokenSessionID("");
            }
            return false;
        }
        return true;
    }

    // Used to assign a received token to the current access token in storage.
    // NOTE: Returns 'true' if the sessionId changed with the newly provided token (false otherwise).
    // Empty input clears the session.
    public static boolean saveTokens(String input) {
        // Read before any write, so the return value compares the old session id with the one left
        // after this call.
        String previousSharedSessionID = GCState.getSharedSessionID();
        // A null input throws NullPointerException here before anything is written.
        if (input.equals("")) {
            GCState.setAccessTokenSessionID("");
            GCState.setSharedSessionID("");
            GCState.setSharedSessionToken("");
            GCState.setAccessToken("");
            GCState.setGamePausedURL("");
            // Member type becomes "0" rather than "", which isFullMember also reads as false.
            GCState.setMemberType("0");
            GCState.setUserID("");
            GCState.setHasEmail(false);
            // The app-initialized flag in the private store is cleared only when DranoZo.isMainApp
            // returns true.
            if (DranoZo.isMainApp()) // Logout
            {
                GCState.setAppInitialized(false);
            }
        } else {
            // Format: ?|sessionId|sessionToken|accessToken|memberType[|userId[|hasEmail(0,1)]]
            String[] parts = input.split("\\|");
            // parts[0] is never read. String.split drops trailing empty fields, so "x|s|t|a|" has
            // length 4; parts[4] then throws ArrayIndexOutOfBoundsException after the session id,
            // session token and access token have already been saved.
            GCState.setAccessTokenSessionID(parts[1]);   // Session Id
            GCState.setSharedSessionID(parts[1]);        // Session Id
            GCState.setSharedSessionToken(parts[2]);     // Session Token
            GCState.setAccessToken(parts[3]);            // Access Token
            // Any saved paused-game URL is dropped whenever new tokens arrive.
            GCState.setGamePausedURL("");
            // The later optional fields follow the same index rules: userId defaults to "" and
            // hasEmail is true only when field 6 is exactly "1".
            GCState.setMemberType(parts[4]);             // Is Full Member

            // Optional.
            GCState.setUserID(parts.length > 5 ? parts[5] : "");

            // Optional.
            GCState.setHasEmail(parts.length > 6 && parts[6].equals("1"));
        }
        // E.g. previous id "abc" with input "x|abc|t|a|1" returns false, and input "" with
        // previous "abc" returns true; "" with previous "" returns false.
        return !GCState.getSharedSessionID().equals(previousSharedSessionID);
    }

    /**
     * Uses the raw key with no keyPrefix, in the private store only.
     */
    public static void set(String key, String value) {
        GCState.privatePreferences.setValueForKey(key, value);
    }

    /**
     * Reads the raw key from the private store, returning defaultValue as the store's default.
     */
    public static String get(String key, String defaultValue) {
        return GCState.privatePreferences.getValueForKey(key, defaultValue);
    }

    // - BACKGROUND/FOREGROUND DETECTION ---------------------------------------------

    private static boolean _isInBackground;
    /**
     * Starts false and changes only in timerFunction, so it stays false until the timer from setup
     * has run a tick.
     */
    public static boolean isInBackground() {
        return GCState._isInBackground;
    }

    /**
     * getMyMemoryState fills importance for this process; any value other than
     * IMPORTANCE_FOREGROUND, such as visible-but-not-foreground, counts as background.
     */
    private static void timerFunction() {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        boolean isInBackground = myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

        // Only transitions fire a callback; since the flag starts false, a first tick while
        // already in the background calls onAppInBackground, while a first tick in the foreground
        // calls nothing.
        if (GCState._isInBackground && !isInBackground) {
            GCState.onAppInFront();
        } else if (!GCState._isInBackground && isInBackground) {
            GCState.onAppInBackground();
        }
        // Updated after the callbacks so each transition is reported once per change.
        GCState._isInBackground = isInBackground;
    }

    private static void onAppInBackground()
    {
        // Runs on the timer thread each time the app moves from foreground to background.
        GCState.sharedPreferences.clearContentProviders();
    }

    /**
     * Called on the timer thread for each background-to-foreground change; its body is empty, so
     * the change has no effect here.
     */
    public static void onAppInFront() {
    }
}
