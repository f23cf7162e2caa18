/*
 * Runs a token-gated play timer. Once the "Tokens" experiment resolves, setup reads the award and
 * timing settings and, if the feature is enabled, starts a one-second timer that runs
 * timerOneSecond on the UI thread. Each tick either counts down the play seconds held in GCState,
 * or, while the icon window is expanded or the empty popup is open, offers a first-launch,
 * new-game or periodic reward. Claiming a reward rewrites a comma-separated key=value state string
 * and adds tokens. showGate lets play continue while seconds remain, and otherwise offers to spend
 * a token or shows the empty popup. The showingReward, showingUseToken and showingEmpty fields
 * keep these popups from opening over each other.
 */
package dranozo.sdk;

import dranozo.sdk.ui.popups.PopupActivity;
import dranozo.sdk.ui.popups.scenes.TokenAwardController;
import dranozo.sdk.ui.popups.scenes.TokenEmptyController;
import dranozo.sdk.ui.popups.scenes.TokenRequiredController;
import dranozo.sdk.utilities.JulianDate;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class GCTokens {
    /**
     * Set in setup: true for any experiment value other than "[control]".
     */
    public boolean enabled = false;
    /**
     * True only for the "IconBased" value; showBlockingGate acts only when both this and enabled
     * are set.
     */
    private boolean iconbased = false;
    private Timer _timer;
    private boolean showingReward;
    /**
     * The open empty popup, or null when none is open; it also acts as a guard in timerOneSecond
     * and showGate.
     */
    private TokenEmptyController showingEmpty;
    private boolean showingUseToken;
    private int tokensAwarded;
    /**
     * Seconds of play bought by one token: the second RechargeTokens field is read in minutes and
     * multiplied by 60, so "2,5" gives 300.
     */
    private int tokenTime;
    private int rechargeEveryHours;
    private String rechargeEveryText;

    GCTokens() {
        setup();
    }

    /**
     * Any parse failure, including null or non-numeric text, falls back to defaultValue.
     */
    private int tryParseInt(String str, int defaultValue) {
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * While backgrounded, for legacy or full members, while a reward or use-token popup is open,
     * or before app init, the tick returns early and does not refresh the countdown display.
     */
    private void timerOneSecond() {
        if (GCState.isInBackground()) {
            return;
        }

        if (GCState.isLegacyUpgrade()) {
            return;
        }

        if (GCState.isFullMember()) {
            return;
        }

        if (showingReward) {
            return;
        }

        if (showingUseToken) {
            return;
        }

        if (!GCState.getAppInitialized()) {
            return;
        }

        // The countdown pauses while this branch runs.
        if (DranoZo.iconWindow.isExpanded() || showingEmpty != null) {
            // the icon window is expanded or the token empty popup is showing: offer any pending reward

            HashMap<String, String> state = getState();
            // A launched_ key for any other package already in the state marks the player as
            // coming from another game.
            String launchedKey = "launched_" + DranoZo.getActivity().getApplicationContext().getPackageName();
            // The current recharge period start, not the current time, so the reward is offered
            // once per period; with a 6-hour period at 15:42:10 the time part is "12:00:00".
            int dj[] = getLastRecharge();
            String now = String.format("%04d-%02d-%02d %02d:%02d:%02d", dj[0], dj[1], dj[2], dj[3], dj[4], dj[5]);

            // if this is the first time we have run
            if (state.get(launchedKey) == null) {
                    String rechargeLowerCase = tokensAwarded == 1 ? "token" : "tokens";

                    // Stays true only when the state holds no launched_ key at all.
                    boolean unchanged = true;
                for (String key: state.keySet()) {
                    if (key.startsWith("launched_")) {
                        unchanged = false;
                        break;
                    }
                }
                if (unchanged) {
                    showRewardView(
                            "your " + rechargeEveryText + "reward",
                            "Get started with " + tokensAwarded + " free " + rechargeLowerCase,
                            "",
                            tokensAwarded,
                            (HashMap<String, String> m) -> {
                                DranoZo.events().track("Tokens Claimed",
                                        "Reason", "Daily Reward",
                                        "Amount", tokensAwarded
                                );
                                m.put(launchedKey, "yes");
                                // Unlike the new-game branch, this branch also stores
                                // last_daily_reward, so the welcome-back reward is not offered
                                // again in the same period.
                                m.put("last_daily_reward", now);
                            }
                    );
                } else {
                    showRewardView(
                            "you got " + (tokensAwarded == 1 ? "a token" : "tokens"),
                            tokensAwarded + (tokensAwarded == 1 ? " token" : " tokens") + " for trying another DranoZo game",
                            "",
                            tokensAwarded,
                            (HashMap<String, String> m) -> {
                                DranoZo.events().track("Tokens Claimed",
                                        "Reason", "New Game",
                                        "Amount", tokensAwarded
                                );
                                m.put(launchedKey, "yes");
                            }
                    );
                }
            } else if (!now.equals(state.get("last_daily_reward"))) {
                GCBroadcastReceiver.clearNotification(DranoZo.getActivity(), GCBroadcastReceiver.NotificationChannelId.DailyTokens);
                showRewardView(
                        "welcome back",
                        "Your " + rechargeEveryText + "free " + (tokensAwarded == 1 ? "token" : "tokens"),
                        "",
                        tokensAwarded,
                        (HashMap<String, String> m) -> {
                            DranoZo.events().track("Tokens Claimed",
                                    "Reason", "Daily Reward",
                                    "Amount", tokensAwarded
                            );

                            m.put("last_daily_reward", now);
                        }
                );
            }
        } else {
            // Only reached when no reward applies, so play seconds drain one per tick.
            int t = GCState.getTokenSecondsLeft();
            if (t > 0) {
                GCState.setTokenSecondsLeft(t - 1);
            } else if (!showingReward) {
                // Once the seconds reach zero, a gate is shown on every tick while none is already
                // open.
                showBlockingGate();
            }
        }

        DranoZo.iconWindow.setTimerCountdown(GCState.getTokenSecondsLeft(), GCConfig.GatesConfig.Position.top_right);
    }

    /**
     * A declined gate re-opens from its own callback. If showGate returns early because another
     * popup is open, the callback is not invoked, and the next tick retries.
     */
    private void showBlockingGate() {
        if (enabled && iconbased) {
            showGate("", (boolean result) -> {
                if (!result) {
                    showBlockingGate();
                }
            });
        }
    }

    private interface StateUpdater {
        void apply(HashMap<String, String> m);
    }

    private void showRewardView(String header, String description, String footnote, int reward, StateUpdater block) {
        // Any open empty popup is closed before the reward popup opens.
        if (showingEmpty != null) {
            showingEmpty.close();
        }

        // A second offer while a reward popup is open is dropped; the next tick offers it again
        // once the flag clears.
        if (showingReward) {
            return;
        }

        showingReward = true;

        // On claim, the state is reloaded rather than captured earlier, the block's changes are
        // applied and saved, and only then are the reward tokens added.
        TokenAwardController window = new TokenAwardController(header, description, footnote, reward, () -> {
            showingReward = false;
            HashMap<String, String> m = getState();
            block.apply(m);
            saveState(m);

            GCState.setTokenCount(GCState.getTokenCount() + reward);
        });

        PopupActivity.Launch(DranoZo.getActivity(), window);
    }

    /**
     * Parses "a=b,c=d". Pieces without exactly one '=' are dropped, so an empty state gives an
     * empty map, and keys and values must not contain ',' or '='.
     */
    private HashMap<String, String> getState() {
        HashMap<String, String> m = new HashMap<>();
        for (String kv : GCState.getTokenState().split(",")) {
            String[] s = kv.split("=");
            if (s.length == 2) {
                m.put(s[0], s[1]);
            }
        }
        return m;
    }

    /**
     * Entries are written in HashMap iteration order, which getState does not rely on.
     */
    private void saveState(HashMap<String, String> m) {
        StringBuffer b = new StringBuffer();
        for (Map.Entry<String, String> entry : m.entrySet()) {
            if (b.length() > 0){
                b.append(',');
            }
            b.append(entry.getKey());
            b.append('=');
            b.append(entry.getValue());
        }
        GCState.setTokenState(b.toString());
    }

    public void setup() {
        // All configuration and the timer start are deferred until the experiment value is
        // available.
        GCExperiments.waitFor("Tokens", "[control]", (String v) -> {
            enabled = !"[control]".equals(v);
            iconbased = "IconBased".equals(v);

            // Format is "awarded,minutes"; a missing minutes field defaults to 5.
            String p[] = GCExperiments.get("RechargeTokens", "2,5").split(",");
            tokensAwarded = tryParseInt(p[0], 2);
            tokenTime = tryParseInt(p.length > 1 ? p[1] : "5", 5) * 60;

            rechargeEveryHours = tryParseInt(GCExperiments.get("RechargeEveryHours", "24"), 24);
            // The trailing space lets callers write "your " + text + "reward"; periods other than
            // 1 or 24 hours get an empty string.
            rechargeEveryText =  rechargeEveryHours == 24 ? "daily " : rechargeEveryHours == 1 ? "hourly " : "";

            if (enabled) {
                _timer = new Timer();
                // No initial delay, then every 1000 ms. Ticks are posted with runOnUiThread, so
                // timerOneSecond runs on the UI thread.
                _timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        DranoZo.getActivity().runOnUiThread( () -> timerOneSecond() );
                    }
                }, 0, 1000);
            }
        });
    }

    public int getSecondsPerToken() {
        // In cheat mode each token lasts 30 seconds regardless of configuration.
        if (DranoZo.isCheatMode()) { return 30; }
        return tokenTime;
    }

    public int getSecondsToNextRecharge() {
        // Adds the period in days to the period start and converts the difference from now into
        // seconds; with a 6-hour period at 14:00, the start is 12:00, the next recharge is 18:00,
        // and the result is 14400.
        double rechargeAt = JulianDate.encodeJD(getLastRecharge()) + rechargeEveryHours / 24.0;
        double now = JulianDate.now();
        int s = (int)Math.round((rechargeAt - now) * 86400.0);
        return s;
    }

    /**
     * The decoded array is used as year, month, day, hour, minute, second.
     */
    public int[] getLastRecharge() {
        int dj[] = JulianDate.decodeJD(JulianDate.now(), null);
        if (DranoZo.isCheatMode()) {
            dj[5] = (dj[5] / 30) * 30; // reduce resolution to 30 seconds
        } else {
            dj[5] = 0;
            dj[4] = 0;
            // Floors the hour to a multiple of the period; a 24-hour period always gives midnight.
            dj[3] = (dj[3] / rechargeEveryHours) * rechargeEveryHours;
        }
        return dj;
    }

    public void scheduleDailyRewardNotification() {
        String message = "Your " + rechargeEveryText + (tokensAwarded == 1 ? "token is" : "tokens are") + " ready";
        String subMessage = "Claim your " + rechargeEveryText + "reward";
        // Fires 30 minutes before a full period, in milliseconds; 24 hours gives (1440 - 30) * 60
        // * 1000 = 84,600,000.
        int delay = (rechargeEveryHours * 60 - 30) * 60 * 1000;
        GCBroadcastReceiver.scheduleNotification(DranoZo.getActivity(), GCBroadcastReceiver.NotificationChannelId.DailyTokens, message, subMessage, R.drawable.logomark, delay);
    }

    public void showGate(String levelName, DranoZo.GateCompletionCallback callback) {
        // While any token popup is open, the call returns without invoking the callback.
        if (showingEmpty != null) {
            return;
        }

        if (showingReward) {
            return;
        }

        if (showingUseToken) {
            return;
        }

        if (GCState.isLegacyUpgrade() || GCState.isFullMember()) {
            callback.onCompleted(true);
            return;
        }

        // Only exactly zero seconds triggers the gate; any positive value passes straight through.
        if (GCState.getTokenSecondsLeft() == 0) {
            if (GCState.getTokenCount() > 0) {
                showingUseToken = true;

                TokenRequiredController window = new TokenRequiredController((boolean useToken) -> {
                    showingUseToken = false;
                    if (useToken) {
                        DranoZo.events().track("Token Used");
                        GCState.setTokenCount(GCState.getTokenCount() - 1);
                        // The purchased seconds are added to what remains, not set in its place.
                        GCState.setTokenSecondsLeft(GCState.getTokenSecondsLeft() + getSecondsPerToken());

                        callback.onCompleted(true);
                    } else {
                        callback.onCompleted(false);
                    }
                });

                PopupActivity.Launch(DranoZo.getActivity(), window);
            } else {
                showingEmpty = new TokenEmptyController(() -> {
                    showingEmpty = null;
                    // The result is true only if play seconds became positive while the popup was
                    // open.
                    boolean result = GCState.getTokenSecondsLeft() > 0;

                    callback.onCompleted(result);
                });

                PopupActivity.Launch(DranoZo.getActivity(), showingEmpty);
            }
        } else {
            callback.onCompleted(true);
        }
    }
}
