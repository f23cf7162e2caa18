/*
 * Runs the full game through Game.start, waits for a stored session, then logs one event and one
 * message. It then polls the local server, the events database and the captured log until each
 * effect appears. Game.idleUntil both idles the main looper and sleeps in wall time, so background
 * sending gets time to run between checks.
 */
package dranozo.sdk;

import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12: the game logs an event and a message; the event reaches the server and is deleted once acked. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void loggedEventReachesTheServerWithItsPropertyAndIsDeletedOnAck() throws Exception {
        Game.start(null, null);
        assertTrue("session stored", Game.idleUntil(GCState::hasSession, 20000));

        DranoZo.logEvent("Level Completed", 7, 0, 0, "", "", "");
        DranoZo.logInfo("level 7 done");

        // The server's decoded args hold Level as a Long, so the check compares with Long 7, and
        // an int 7 would not match.
        assertTrue("Game Level Completed reached the server with its level", Game.idleUntil(
                () -> Game.server.events().stream().anyMatch(e -> e.name.equals("Game Level Completed")
                        && Long.valueOf(7).equals(e.args.get("Level"))), 20000));
        // Flag 0 opens the database read-write on the same file the SDK writes to, so the count
        // sees the SDK's deletions.
        SQLiteDatabase events = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("gameclubevents").getPath(), null, 0);
        assertTrue("acked event deleted", Game.idleUntil(() -> DatabaseUtils.queryNumEntries(
                events, "gameclubevents", "name = ?", new String[]{"Game Level Completed"}) == 0, 20000));
        // ShadowLog collects every android.util.Log call, and game messages are tagged with a tag
        // ending in ": Game".
        assertTrue("message logged", ShadowLog.getLogs().stream()
                .anyMatch(l -> l.tag.endsWith(": Game") && l.msg.equals("level 7 done")));
    }
}
