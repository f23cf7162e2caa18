package dranozo.sdk.eventlog;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dranozo.sdk.integrations.GCAdjust;
import dranozo.sdk.integrations.GCAmplitude;
import dranozo.sdk.integrations.GCFacebook;
import dranozo.sdk.utilities.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

/**
 * GCEventLog stores events in a local SQLite database and passes them to a Delegate from a background
 * processing thread. Event arguments are serialized into JSON strings.
 */
public class GCEventLog {
	static final Log log = new Log("Eventlog", false, true, true);
	static final String TABLE = "gameclubevents";
	private static final Object idLock = new Object();
	/**
	 * Shared by all instances, so ids are increasing across every log in the process.
	 */
	private static long id = 0;

	private final GCFacebook facebook;
	public final GCAmplitude amplitude;
	private final GCAdjust adjust;
	final SQLiteOpenHelper db;
	final Object processLock = new Object();
	long startFromId;
	HashSet<Long> removeIds = new HashSet<Long>();
	Delegate delegate;

	public static class Event {

		public Event(long id, String name, Map<String, Object> args) {
			this.id = id;
			this.name = name;
			this.args = args;
		}

		public final long id;
		public final String name;
		public final Map<String, Object> args;
	}

	public interface Delegate {
		void onEvent(Event event, boolean hasMore);
	}

	public GCEventLog(Application application, GCFacebook facebook, GCAmplitude amplitude, GCAdjust adjust, boolean startThread) {
		// Init members
		final Context context = application.getApplicationContext();
		this.facebook = facebook;
		this.amplitude = amplitude;
		this.adjust = adjust;
		this.db = getDatabase(context);

		// Start processing thread
		if (startThread) {
			new EventProcessingThread(this).start();
		}
	}

	private long track(boolean aggregated, String name, Object... args) {
		Object arg;

		// Read parameters as name-value pairs
		Map<String, Object> params = new HashMap<String, Object>();
		// Accepts either one HashMap used as is, or name/value pairs. An odd count throws, and a
		// null value fails on toString.
		if (args.length == 1 && args[0] instanceof HashMap<?, ?>) {
			params = (Map<String, Object>)args[0];
		} else {
			// Expect a string followed by an object for all arguments
			if (args.length % 2 == 1) {
				throw new IllegalArgumentException();
			}
			for (int i = 0; i < args.length; i += 2) {
				// Strings, integers, doubles and floats go directly in the JSON. Everything else is converted to a string
				arg = args[i + 1];
				// Other types become strings. For example, a Long score of 5 is stored as "5".
				if (!(arg instanceof String) && !(arg instanceof Integer) && !(arg instanceof Double) && !(arg instanceof Float)) {
					arg = arg.toString();
				}
				params.put((String)args[i], arg);
			}
		}

		// Calculate a unique, increasing ID from the current time in milliseconds
		long id;
		long now = System.currentTimeMillis();
		synchronized (GCEventLog.idLock) {
			// The id is strictly increasing even within one millisecond or when the clock steps
			// back. For example, two events at 1000 get 1000 and 1001. It is the primary key and
			// the processing thread's order.
			if (now > GCEventLog.id) {
				id = now;
			} else {
				id = GCEventLog.id + 1;
			}
			GCEventLog.id = id;
		}

		// Serialize JSON
		JSONObject json = new JSONObject(params);
		String argsStr = json.toString();

		// Log event
		log.info(String.format("%s %s #%d", name, argsStr, id));

		// Create the GCEvent object for convenience
		Event event = new Event(id, name, params);

		// Write event to database
		synchronized (processLock) {
			ContentValues row = new ContentValues();
			row.put("id", event.id);
			row.put("name", event.name);
			row.put("args", new JSONObject(event.args).toString());
			// The insert and notify happen under processLock, so the processing thread cannot miss
			// the row between its query and its wait.
			db.getWritableDatabase().insert(GCEventLog.TABLE, null, row);
			processLock.notify();
		}

		// Add event to all aggregator integrations
		if (aggregated) {
			// Names starting with "android." are not sent to Amplitude, and Adjust receives only
			// the name.
			if (amplitude != null && !event.name.startsWith("android.")) {
				amplitude.track(event.name, event.args);
			}
			if (facebook != null) {
				facebook.logEvent(event.name, event.args);
			}
			if (adjust != null) {
				adjust.logEvent(event.name);
			}
		}

		return event.id;
	}

	private SQLiteOpenHelper getDatabase(Context context) {
		// The database file is named after the table. The version stays 1 and upgrades do nothing.
		return new SQLiteOpenHelper(context, GCEventLog.TABLE, null, 1) {
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// Nothing
			}

			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(
						String.format(
								"CREATE TABLE %s " +
										"(`id` INTEGER PRIMARY KEY, " +
										"`name` TEXT NOT NULL, " +
										"`args` TEXT NOT NULL);",
								GCEventLog.TABLE
						)
				);
			}
		};
	}

	/**
	 * The event is stored and delivered to the delegate but not sent to Amplitude, Facebook or
	 * Adjust.
	 */
	public long trackInternalOnly(String key, Object... args) {
		return track(false, key, args);
	}

	/**
	 * Add a new event
	 * 	 	@param key A short static string describing the type of event
	 */
	public long track(String key, Object... args) {
		return track(true, key, args);
	}

	/**
	 * Log when a push token is issued
	 * @param pushToken The push token issued to this device
	 */
	public void logPushToken(String pushToken) {
		log.info("GCM Push token registered: " + pushToken);
		this.track("Push Token Registered", "Token", pushToken);
	}

	/**
	 * Logs a custom game event.
	 */
	public void logCustomGameEvent(String eventName, long intKey, long score, long time, String levelName, String powerName, String gameMode) {
		Object levelOrIntId = intKey;
		// A non-empty level name takes precedence over the integer key.
		if (!"".equals(levelName)) {
			levelOrIntId = levelName;
		}
		String n = String.format("Game %s", eventName);

		// Event names not listed here are not tracked.
		switch (eventName) {
			case "onboarding.complete":
				track("Game Onboarding Completed");
				break;

			case "Level Started":
				track(n, "Level", levelOrIntId);
				break;

			case "Level Completed":
				track(n, "Level", levelOrIntId, "Score", score);
				break;

			case "Onboarding Step":
				track(n, "Step", intKey);
				break;

			case "Mode Tapped":
			case "Mode Played":
				track(n, "Game Mode", gameMode);
				break;

			case "Powerup":
				track(n, "Power", powerName);
				break;
		}
	}

	/**
	 * Associates the given user id with this installation.
	 * @param userId A unique identifier for this user
	 */
	public void trackUser(String userId) {
		if (facebook != null) {
			facebook.trackUser(userId);
		}
		if (amplitude != null) {
			amplitude.onFocus(false);
		}
		Log.setUser(userId);
	}

	/**
	 * This must be set before events can be processed
	 */
	public void setDelegate(Delegate delegate) {
		synchronized (processLock) {
			// Restarting from 0 makes the new delegate receive every row still stored.
			startFromId = 0;
			this.delegate = delegate;
			processLock.notify();
		}
	}

	public void removeIds(HashSet<Long> ids) {
		synchronized (processLock) {
			// The rows are deleted later by the processing thread, not here.
			removeIds.addAll(ids);
			processLock.notify();
		}
	}
}
