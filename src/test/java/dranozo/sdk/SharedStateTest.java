package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import dranozo.sdk.preferences.GCPrivatePreferences;
import dranozo.sdk.preferences.GCSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: state shared between DranoZo apps goes through their content providers. */
@RunWith(RobolectricTestRunner.class)
public class SharedStateTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sharedValuesGoThroughTheContentProviderAndPrivateOnesStayPrivate() throws Exception {
        GCState.setup(context);
        GCState.setEnvironment("localtest");
        GCState.setAppInitialized(true);

        // Another DranoZo app reads with an empty cache: the value comes from the provider.
        GCSharedPreferences other = new GCSharedPreferences(context);
        long end = System.currentTimeMillis() + 5000;
        String read = null;
        while (!"localtest".equals(read) && System.currentTimeMillis() < end) {
            other.clearContentProviders();
            read = other.getValueForKey("dranozo.environment", null);
            Thread.sleep(20);
        }
        assertEquals("localtest", read);
        other.clearContentProviders();
        assertNull(other.getValueForKey("appinitialized", null));

        assertEquals("true", new GCPrivatePreferences(context).getValueForKey("appinitialized", null));
        assertEquals(true, GCState.getAppInitialized());
    }
}
