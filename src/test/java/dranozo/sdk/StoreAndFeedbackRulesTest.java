/*
 * Sets up a device whose package manager knows only a browser activity for https views, then
 * checks the SDK's fallbacks. The store call opens the web page with no package pinned, and the
 * feedback call shows a toast instead of starting anything. checkActivities(true) makes
 * Robolectric refuse intents that nothing resolves, which is why the missing store and mail apps
 * matter here.
 */
package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14's rules for a device without the Play Store or a mail app (only a browser installed). */
@RunWith(RobolectricTestRunner.class)
public class StoreAndFeedbackRulesTest {
    @Test
    public void storeFallsBackToTheWebPageAndFeedbackToasts() {
        Application app = RuntimeEnvironment.getApplication();
        GCState.setup(app);
        GCConfig.setup(app);
        ComponentName browser = new ComponentName("browser.example", "browser.example.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(app).checkActivities(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        DranoZo.openGooglePlayPage(activity, "dranozo.example");
        Intent page = shadowOf(app).getNextStartedActivity();
        // A null package leaves the intent to any https handler, here the browser.
        assertNull(page.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=dranozo.example", page.getDataString());

        DranoZo.openFeedbackEmail(activity);
        assertEquals("There is no email client installed", ShadowToast.getTextOfLatestToast());
    }
}
