/*
 * Checks that values shared between apps signed with the same key pass through content providers.
 * installOtherApp registers a fake second app whose provider answers only the deviceid key, and it
 * sets the signatures of both apps. The first test expects setup to adopt the other app's device
 * id, then polls a fresh GCSharedPreferences for a shared value while a private one stays unread.
 * The second test shows that a differently signed app is not read from.
 */
package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import dranozo.sdk.preferences.GCSharedPreferences;
import dranozo.sdk.utilities.DeviceID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: state shared between DranoZo apps goes through their content providers. */
@RunWith(RobolectricTestRunner.class)
public class SharedStateTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The provider of another installed DranoZo app, which holds that app's device id. */
    public static class OtherAppProvider extends android.content.ContentProvider {
        /**
         * Made once when the class loads, so the test can compare the id that GCState adopts with
         * this value.
         */
        static final String DEVICE_ID = DeviceID.make();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            // args[0] is taken as the requested key; any other key yields an empty cursor with the
            // requested columns, meaning no value.
            if ("deviceid".equals(args[0])) rows.addRow(new Object[]{"deviceid", DEVICE_ID});
            return rows;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return uri; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Installs another app with a provider and signs it and this app with the given keys. */
    private void installOtherApp(String ownKey, String otherKey) {
        ProviderInfo provider = new ProviderInfo();
        // Package name plus ContentProvider.POSTFIX forms the authority that is registered below.
        provider.authority = "dranozo.other" + ContentProvider.POSTFIX;
        PackageInfo otherApp = new PackageInfo();
        otherApp.packageName = "dranozo.other";
        otherApp.providers = new ProviderInfo[]{provider};
        otherApp.signatures = new Signature[]{new Signature(otherKey)};
        shadowOf(context.getPackageManager()).installPackage(otherApp);
        // This app's own signature is overwritten as well, so the two keys passed in decide
        // whether the signatures match.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature(ownKey)};
        // Binds OtherAppProvider to that authority, so resolver queries on it reach the fake
        // provider.
        Robolectric.setupContentProvider(OtherAppProvider.class, provider.authority);
    }

    @Test
    public void sharedValuesGoThroughTheContentProvidersAndPrivateOnesStayPrivate() throws Exception {
        // The same key for both apps, so the signatures match.
        installOtherApp("0a0b", "0a0b");

        // This app's provider lacks the device id, so the other app's is read, not made anew.
        GCState.setup(context);
        assertEquals(OtherAppProvider.DEVICE_ID, GCState.getDeviceIdentifier());

        // One value meant to be shared and one meant to stay private; the reads below tell them
        // apart.
        GCState.setEnvironment("localtest");
        GCState.setAppInitialized(true);

        // Another DranoZo app reads with an empty cache: the value comes from the provider.
        GCSharedPreferences other = new GCSharedPreferences(context);
        // Polls for up to 5 seconds, sleeping 20 ms a turn, allowing the write to reach the
        // provider after the call returns.
        long end = System.currentTimeMillis() + 5000;
        String read = null;
        while (!"localtest".equals(read) && System.currentTimeMillis() < end) {
            // Clearing the cache each turn makes every read go back to the providers.
            other.clearContentProviders();
            read = other.getValueForKey("dranozo.environment", null);
            Thread.sleep(20);
        }
        assertEquals("localtest", read);
        other.clearContentProviders();
        // appinitialized stays private, so even with a cleared cache no provider returns it.
        assertNull(other.getValueForKey("appinitialized", null));
    }

    @Test
    public void anAppSignedOtherwiseIsNotReadFrom() {
        installOtherApp("0a0b", "0c0d");
        // Keys 0a0b and 0c0d differ, so the other app's provider, which does hold a device id, is
        // not read, and the null default comes back.
        assertNull(new GCSharedPreferences(context).getValueForKey("deviceid", null));
    }
}
