package dranozo.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import dranozo.sdk.streamconnection.GCConnection;
import dranozo.stubs.DranoZoStandIn;

import java.net.InetAddress;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the game sets the SDK up; the session, the launch events and an ad come from the server. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void setupLogsInSendsLaunchEventsAndFetchesAnAd() throws Exception {
        Game.start(null, null);
        // hasSession() clears a half-written session, so wait for the tokens before asking it.
        Game.idleUntil(() -> !GCState.getAccessToken().equals(""), 20000);
        assertTrue("session stored", Game.idleUntil(GCState::hasSession, 20000));
        assertTrue("Game Launched reached the server", Game.idleUntil(
                () -> Game.server.events().stream().anyMatch(e -> e.name.equals("Game Launched")), 20000));
        assertTrue("ad requested", Game.idleUntil(() -> Game.server.adRequests() > 0, 20000));
        SQLiteDatabase events = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("gameclubevents").getPath(), null, 0);
        assertTrue("acked events deleted", Game.idleUntil(() -> DatabaseUtils.queryNumEntries(
                events, "gameclubevents", "name = ?", new String[]{"Game Launched"}) == 0, 20000));
    }

    @Test
    public void theStreamRefusesACertificateIssuedForAnotherHost() throws Exception {
        Game.server = DranoZoStandIn.start(null, null);
        GCState.setup(RuntimeEnvironment.getApplication());
        // The stand-in's trusted certificate names stream.localtest, not the address it listens on.
        String address = InetAddress.getByName("stream.localtest").getHostAddress();
        new GCConnection(address, 443, DranoZo.getSdkVersion(), DranoZo.Mode.adSupported, "key", true, null, null, 0, 0, null);
        assertFalse("logged in", Game.idleUntil(() -> Game.server.logins() > 0, 3000));
    }
}
