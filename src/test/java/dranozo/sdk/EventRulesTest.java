/*
 * Works directly on a GCEventLog and reads its SQLite table gameclubevents back in id order, so
 * each test sees its rows in the order they were tracked. The tests call track and
 * logCustomGameEvent on the log, and logEvent through DranoZo once the static DranoZo.events has
 * been pointed at this log. The expected strings fix both the stored event name and the exact args
 * JSON.
 */
package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dranozo.sdk.eventlog.GCEventLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12's rules: how event arguments are stored, and what each logEvent action tracks. */
@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {
    private GCEventLog log;

    @Before
    public void eventLog() {
        // The event log that setup makes, without integrations or the processing thread.
        log = new GCEventLog(RuntimeEnvironment.getApplication(), null, null, null, false);
    }

    /** The stored rows in id order, as "name args". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Try-with-resources closes both the database and the cursor even if reading fails, and
        // the database is opened read-only so the test cannot change it.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("gameclubevents").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.query("gameclubevents", new String[]{"name", "args"}, null, null, null, null, "id")) {
            while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getString(1));
        }
        return rows;
    }

    @Test
    public void argumentsArePairsAndOtherTypesAreStoredAsStrings() throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        map.put("Flag", true);
        // Arguments alternate between keys and values; the assertions show the int 3 kept as a
        // number while the long and boolean are stored as the strings "5" and "true".
        long first = log.track("Pairs", "Level", 3, "Score", 5L, "Won", true);
        // A map is stored as its JSON as given, so here the boolean stays true rather than "true".
        long second = log.track("Map", map);

        assertTrue(second > first);
        List<String> rows = rows();
        // The args are parsed instead of compared as text, because the key order of a JSONObject's
        // text is not fixed.
        JSONObject pairs = new JSONObject(rows.get(0).substring("Pairs ".length()));
        assertEquals(3, pairs.get("Level"));
        assertEquals("5", pairs.get("Score"));
        assertEquals("true", pairs.get("Won"));
        assertEquals("Map {\"Flag\":true}", rows.get(1));
        // An odd count leaves a key without a value, and it is rejected.
        assertThrows(IllegalArgumentException.class, () -> log.track("Odd", "Level"));
    }

    @Test
    public void logEventTracksEachKnownActionWithItsPropertyAndOthersAsGameAction() {
        // Points DranoZo.logEvent at this log, so its rows land in the table read by rows.
        DranoZo.events = log;
        DranoZo.logEvent("Level Started", 4, 0, 0, "", "", "");
        // With the string argument set, Level takes "Forest" instead of the number 4.
        DranoZo.logEvent("Level Completed", 4, 0, 0, "Forest", "", "");
        DranoZo.logEvent("Mode Tapped", 0, 0, 0, "Arcade", "", "");
        DranoZo.logEvent("Mode Played", 0, 0, 0, "Arcade", "", "");
        DranoZo.logEvent("Powerup", 0, 0, 0, "Bomb", "", "");
        DranoZo.logEvent("Multiplayer Started", 0, 0, 0, "Versus", "", "");
        DranoZo.logEvent("Onboarding Step", 2, 0, 0, "", "", "");
        // This key is stored as "Game Onboarding Completed" with no properties.
        DranoZo.logEvent("onboarding.complete", 0, 0, 0, "", "", "");
        // An action that is not listed keeps its name behind the "Game " prefix and gets no
        // properties, even though a number and a string are given.
        DranoZo.logEvent("Boss Beaten", 9, 0, 0, "Dragon", "", "");

        assertEquals(Arrays.asList(
                "Game Level Started {\"Level\":4}",
                "Game Level Completed {\"Level\":\"Forest\"}",
                "Game Mode Tapped {\"Game Mode\":\"Arcade\"}",
                "Game Mode Played {\"Game Mode\":\"Arcade\"}",
                "Game Powerup {\"Power\":\"Bomb\"}",
                "Game Multiplayer Started {\"Type\":\"Versus\"}",
                "Game Onboarding Step {\"Step\":2}",
                "Game Onboarding Completed {}",
                "Game Boss Beaten {}"), rows());
    }

    @Test
    public void customGameEventsRecordTheGameModeAndThePower() {
        // The game mode is taken from the last string and the power from the one before it;
        // "Forest", the first string, goes into neither.
        log.logCustomGameEvent("Mode Played", 0, 0, 0, "Forest", "", "Arcade");
        log.logCustomGameEvent("Powerup", 0, 0, 0, "Forest", "Bomb", "");
        assertEquals(Arrays.asList("Game Mode Played {\"Game Mode\":\"Arcade\"}", "Game Powerup {\"Power\":\"Bomb\"}"), rows());
    }

    @Test
    public void aUserIsTrackedWithoutIntegrations() {
        dranozo.sdk.utilities.Log.init(RuntimeEnvironment.getApplication());
        // The test passes if trackUser returns without throwing when no integrations are given.
        log.trackUser("u1");
    }
}
