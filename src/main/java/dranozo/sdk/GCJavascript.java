/*
 * Bridges JavaScript running in a browser page to native actions. The page calls call with a
 * "method:callID:json" string, which becomes a Call. Handle looks the method up in the methods
 * table and runs its handler on the UI thread. Handlers read string arguments from the Call and
 * answer by evaluating window.hostCallback in the same WebView with the callID and a JSON-array
 * string, so the page can match replies to requests. Unknown methods, bad JSON and missing
 * arguments come back through the same callback as an object with id and message.
 */
package dranozo.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import dranozo.sdk.integrations.GCFirebaseMessagingService;
import dranozo.sdk.ui.browser.BrowserView;
import dranozo.sdk.ui.browser.PopoverBrowserActivity;
import dranozo.sdk.ui.gatechoice.GateChoiceActivity;
import dranozo.sdk.ui.gateslider.GateSliderActivity;
import dranozo.sdk.utilities.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GCJavascript {
  private Activity activity;
  private WebView owner;
  private BrowserView browser;
  private BrowserView.Page page;
  private static final Log log = new Log("GCJavascript");

  public GCJavascript(Activity activity, WebView owner, BrowserView browser, BrowserView.Page page) {
    this.activity = activity;
    this.owner = owner;
    this.browser = browser;
    this.page = page;
  }

  public static class Call {
    private Activity activity;
    private WebView webview;
    private BrowserView browser;
    private BrowserView.Page page;
    private String method;
    private String callID;
    private JSONObject args;

    public Call(Activity activity, WebView webview, BrowserView browser, BrowserView.Page page, String method) {
      this.activity = activity;
      this.webview = webview;
      this.browser = browser;
      this.page = page;
      this.callID = "null";
      Uri u = Uri.parse(method);
      this.method = u.getHost();
      this.args = new JSONObject();
      for (String name : u.getQueryParameterNames()) {
        try {
          args.put(name, u.getQueryParameter(name));
        } catch (JSONException e) {
          log.error("unable to set parameter:" + name, e);
        }
      }
    }

    public Call(Activity activity, WebView webview, BrowserView browser, BrowserView.Page page, String callID, String method, JSONObject args) {
      this.activity = activity;
      this.webview = webview;
      this.browser = browser;
      this.page = page;
      this.callID = callID;
      this.method = method;
      this.args = args;
    }

    private String jsonString(String s) {
      return JSONObject.quote(s);
    }

    private void returnValue(String s) {
      // The payload is wrapped in brackets and quoted as a JSON string, so the page receives the
      // callID and text it must parse itself; for callID 7, returnBoolean(true) evaluates
      // window.hostCallback("7","[true]");.
      s = "window.hostCallback(" + JSONObject.quote(callID) + "," + JSONObject.quote("[" + s + "]") + ");";

      webview.evaluateJavascript(s, new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String s) {
        }
      });
    }

    public void returnError(String id, String message) {
      returnValue("{\"id\":" + jsonString(id) + ",\"message\":" + jsonString(message) + "}");
    }

    public void returnString(String s) {
      returnValue(jsonString(s));
    }

    public void returnBoolean(boolean b) {
      returnValue(b ? "true" : "false");
    }

    /**
     * Missing keys give def instead of an exception.
     */
    public String getStringArg(String key, String def) {
      try {
        return args.getString(key);
      } catch (JSONException e) {
        return def;
      }
    }
  }

  private static class NavigationHandlers {
    private static void popBrowser(Call call) {
      call.browser.pop();
    }

    static void handleNavigationPop(Call call) {
      popBrowser(call);
    }
  }

  private static class SessionHandlers {
    private static void saveTokens(Call call) throws JSONException {
      // A missing tokens argument throws JSONException, which Handle turns into an
      // unexpected-error reply.
      DranoZo.saveTokens(call.args.getString("tokens"), true);
    }

    static void handleSessionTokens(Call call) throws JSONException {
      saveTokens(call);
    }
  }

  private static class SubscriptionHandlers {
    private static void showUpsell(Call call) {
      // Opens the home upsell slider with its fallback config and reloads the calling page once
      // the slider's completion callback runs.
      GateSliderActivity.Launch(
          call.activity,
          "homeupsell",
          GateSliderActivity.getFallbackConfig(),
          GateSliderActivity.Usage.Home,
          () -> {
            call.page.reload();
          }
      );
    }

    private static void openSubscriptions(Call call) {
      try {
        String packageName = call.activity.getPackageName();
        // Opens the Play Store subscriptions page filtered to this app's package; any failure to
        // start it is only logged.
        Intent i = new Intent(
            android.content.Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/account/subscriptions?package=" + packageName));
        call.activity.startActivity(i);
      } catch (Exception e) {
        log.error("could not manage subscriptions", e);
      }
    }

    static void manageSubscriptions(Call call) {
      openSubscriptions(call);
    }

    static void upsell(Call call) {
      showUpsell(call);
    }
  }

  private static class AppStoreHandlers {
    private static void doNothing(Call call) {
    }

    private static void openPlayStore(Call call) {
      try {
        // requestReview and openReviewPage both end here, opening this app's own store listing;
        // when no app can handle it, a toast is shown instead.
        DranoZo.openGooglePlayPage(call.activity, call.activity.getPackageName());
      } catch (ActivityNotFoundException e) {
        log.info("NoPlayStore");
        Toast.makeText(call.activity, "No Play Store installed on device", Toast.LENGTH_SHORT).show();
      }
    }

    private static void openStore(Call call) {
      openPlayStore(call);
    }

    static void openReviewPage(Call call) {
      openStore(call);
    }

    static void requestReview(Call call) {
      openPlayStore(call);
    }

    static void preload(Call call) {
      // Accepted but does nothing and sends no reply.
      doNothing(call);
    }
  }

  private static class LaunchHandlers {
    private static void closeBrowserStack(Call call) {
      // Only outside the main app: walks up the parent chain of popover browser activities,
      // finishing each without animation, then finishes the first non-popover activity too. For
      // popover B over popover A over host H, B, A and H all close.
      if (!DranoZo.isMainApp()) {

        Activity activity = call.activity;
        while (activity instanceof PopoverBrowserActivity) {
          Activity closing = activity;
          activity = ((PopoverBrowserActivity) closing).parent;
          closing.finish();
          closing.overridePendingTransition(0, 0);
        }

        activity.finish();
        activity.overridePendingTransition(0, 0);
      }
    }

    private static void launchPackage(Call call) {
      String packageID = call.getStringArg("googleplaypackage", "");

      // An empty or missing googleplaypackage stops with a toast and sends no reply.
      if (packageID.equals("")) {
        log.info("NoPackageId");
        Toast.makeText(call.activity, "Missing Android Package ID", Toast.LENGTH_SHORT).show();
        return;
      }

      Runnable launch = () -> {
        Intent launchIntent = call.activity.getPackageManager().getLaunchIntentForPackage(packageID);
        if (launchIntent != null) {
          launchIntent.setPackage(null);
          // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the base context
          // rather than from an activity.
          launchIntent.setFlags(0
              | Intent.FLAG_ACTIVITY_NEW_TASK
              | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
          );
          // The page gets true when the target app is installed and false when the store page is
          // opened instead.
          call.returnBoolean(true);

          DranoZo.events().track("Switched App", "App ID", packageID, "App Bundle ID", packageID, "Origin", call.getStringArg("origin", "unknown"), "Game", call.getStringArg("gamename", "unknown"));

          call.activity.getBaseContext().startActivity(launchIntent);
          closeBrowserStack(call);
        } else {
          call.returnBoolean(false);

          DranoZo.events().track("App Store Launched", "App ID", packageID, "App Bundle ID", packageID, "Origin", call.getStringArg("origin", "unknown"), "Game", call.getStringArg("gamename", "unknown"));

          DranoZo.openGooglePlayPage(call.activity, packageID);
        }
      };

      // Launching this same app just closes the browser stack.
      if (!packageID.equals(call.activity.getPackageName())) {
        boolean trialActive = false;

        Date lastLimited = GCState.getLastLimitedMode();
        if (lastLimited != null) {
          Date now = new Date();
          Long timeSinceLimited = now.getTime() - lastLimited.getTime();

          // A limited-mode timestamp less than 30 minutes (1,800,000 ms) old counts as an active
          // trial; e.g. one set 10 minutes ago gives 600,000 ms, so the game launches without the
          // gate.
          trialActive = (timeSinceLimited < 30L * 60 * 1000);
        }

        // Non-members outside the trial window see the choice gate first, and any result except
        // closed goes on to launch.
        if (!GCState.isFullMember() && !trialActive) {
          GateChoiceActivity.Launch(
              call.activity,
              "gate.playgame",
              call.getStringArg("title", "How do you want to play?"),
              call.getStringArg("videotext", "Tons of games with one subscription."),
              (result) -> {
                if (result != GateChoiceActivity.Result.closed) {
                  launch.run();
                }
              }
          );
        } else {
          launch.run();
        }
      } else {
        closeBrowserStack(call);
      }
    }

    static void launchGame(Call call) {
      launchPackage(call);
    }
  }

  private static class FeedbackHandlers {
    private static void openFeedbackEmail(Call call) {
      DranoZo.openFeedbackEmail(call.activity);
    }

    static void handleFeedbackEmail(Call call) {
      openFeedbackEmail(call);
    }
  }

  private static class PushHandlers {
    private static void notificationStatus(Call call) {
      // Replies "authorized" only when GCFirebaseMessagingService reports all notifications
      // enabled.
      call.returnString(GCFirebaseMessagingService.allNotificationsEnabled(call.activity) ? "authorized" : "notauthorized");
    }

    private static void openNotificationSettings(Call call) {
      Intent intent = new Intent();

      // Both the older app_package/app_uid extras and the android.provider.extra.APP_PACKAGE key
      // are set so the notification settings screen finds the app across platform versions.
      intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
      intent.putExtra("app_package", call.activity.getPackageName());
      intent.putExtra("app_uid", call.activity.getApplicationInfo().uid);
      intent.putExtra("android.provider.extra.APP_PACKAGE", call.activity.getPackageName());
      call.activity.startActivity(intent);
    }

    static void registerPush(Call call) {
      openNotificationSettings(call);
    }

    static void isPushRegistered(Call call) {
      notificationStatus(call);
    }
  }

  private static class EventLogHandlers {
    private static void trackEvent(Call call) {
      String eventName = call.getStringArg("name", "");
      // Without a name nothing is tracked. Every other argument becomes an event property, e.g.
      // {"name":"Play","level":"3"} tracks Play with level=3.
      if (!eventName.equals("")) {
        Map<String, Object> values = new HashMap<String, Object>();
        Iterator<String> iter = call.args.keys();
        while (iter.hasNext()) {
          String key = iter.next();
          if (!key.equals("name")) {
            try {
              values.put(key, call.args.get(key));
            } catch (JSONException e) {
              log.error("unable to ready key: " + key, e);
            }
          }
        }
        DranoZo.events().track(eventName, values);
      }
    }

    static void handleTrack(Call call) {
      trackEvent(call);
    }
  }

  private static class ShareHandlers {
    private static void shareUrl(Call call) {
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");

      String url = call.getStringArg("url", "");
      // url and name are optional; an empty value leaves that extra out of the chooser intent.
      if (!url.equals("")) {
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
      }

      String name = call.getStringArg("name", "");
      if (!name.equals("")) {
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, name);
      }

      call.activity.startActivity(Intent.createChooser(sendIntent, "Share"));
    }

    static void handleShare(Call call) {
      shareUrl(call);
    }
  }

  /**
   * Maps the method names pages send to handlers; a name not in this table gets an unknown-method
   * error.
   */
  private static Map<String, Method> methods = new HashMap<String, Method>() {{
    put("uinavigation.pop", (call) -> NavigationHandlers.handleNavigationPop(call));
    put("session.tokens", (call) -> SessionHandlers.handleSessionTokens(call));
    put("subscription.upsell", (call) -> SubscriptionHandlers.upsell(call));
    put("subscription.manage", (call) -> SubscriptionHandlers.manageSubscriptions(call));
    put("appstore.preload", (call) -> AppStoreHandlers.preload(call));
    put("appstore.requestreview", (call) -> AppStoreHandlers.requestReview(call));
    put("appstore.openreviewpage", (call) -> AppStoreHandlers.openReviewPage(call));
    put("launch.game", (call) -> LaunchHandlers.launchGame(call));
    put("feedback.email", (call) -> FeedbackHandlers.handleFeedbackEmail(call));
    put("push.isregistered", (call) -> PushHandlers.isPushRegistered(call));
    put("push.register", (call) -> PushHandlers.registerPush(call));
    put("eventlog.track", (call) -> EventLogHandlers.handleTrack(call));
    put("share.url", (call) -> ShareHandlers.handleShare(call));
  }};

  public interface Method {
    void handle(Call call) throws JSONException;
  }

  public static void Handle(Call call) {
    Method handler = methods.get(call.method);
    if (handler == null) {
      // JavaScript bridge methods run on a WebView background thread, so the error reply is posted
      // to the UI thread; no handler runs.
      call.activity.runOnUiThread(() -> call.returnError("unknown-method", "unknown method: " + call.method));
      log.error("Unknown method " + call.method + " (#" + call.callID + ") with args: " + call.args.toString());
      return;
    }
    log.info("Called " + call.method + " (#" + call.callID + ") with args: " + call.args.toString());

    ((BrowserView.Page)call.webview.getParent()).getActivity().runOnUiThread(()->{
      // Handlers run on the UI thread of the activity owning the webview's parent, which the cast
      // requires to be a BrowserView.Page; a JSONException from a handler becomes an
      // unexpected-error reply.
      try {
        handler.handle(call);
      } catch (JSONException e) {
        call.returnError("unexpected-error", e.toString());
        log.error("error during call " + call.method + " (#" + call.callID + ") with args: " + call.args.toString(), e);
      }
    });
  }

  // Format: "<method>:<callID>:<json args>"
  @JavascriptInterface
  public void call(String methodCall) {
    // Method and callID come from the first two pieces of the split, and the JSON is everything
    // after the second colon, so colons inside the JSON survive. For
    // "share.url:4:{\"url\":\"a:b\"}" the offset is 9+1+2=12.
    String[] args = methodCall.split(":");
    String method = args[0];
    String callID = args[1];
    String json = methodCall.substring(method.length() + callID.length() + 2);

    JSONObject jsonObj;
    // An empty or "undefined" argument string means no arguments.
    if (json.equals("") || json.equals("undefined")) {
      jsonObj = new JSONObject();
    } else {
      try {
        jsonObj = new JSONObject(json);
      } catch (JSONException e) {
        log.info("Error parsing " + json);
        // A Call with empty args is built only so the bad-json error can be returned under the
        // right callID.
        Call call = new Call(activity, owner, browser, page, callID, method, new JSONObject());
        activity.runOnUiThread(() -> call.returnError("bad-json", "could not parse: " + json));
        return;
      }
    }

    Handle(new Call(activity, owner, browser, page, callID, method, jsonObj));
  }
}
