package dranozo.sdk.eventlog;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Daemon loop that deletes rows reported through removeIds, then hands stored events to the
 * delegate in ascending id order.
 */
public class EventProcessingThread extends Thread {
	GCEventLog mEventLog;

	public EventProcessingThread(GCEventLog eventLog) {
		super();
		mEventLog = eventLog;
		this.setName("ProcessingThread");
		this.setDaemon(true);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void run() {
		while (true) {
			Cursor cursor = null;
			try {
				// Get rows to remove
				HashSet<Long> toremove = null;
				synchronized (mEventLog.processLock) {
					// The set is swapped under the lock so removeIds can keep adding while the
					// deletes run without holding it.
					toremove = mEventLog.removeIds;
					mEventLog.removeIds = new HashSet<Long>();
				}

				// Remove them
				SQLiteDatabase db = mEventLog.db.getWritableDatabase();
				for (final long idToRemove : toremove) {
					GCEventLog.log.debug("Deleting event with id " + idToRemove);
					db.delete(GCEventLog.TABLE, "id=?", new String[] { Long.toString(idToRemove) });
				}

				// Wait for events
				synchronized (mEventLog.processLock) {
					// Get remaining rows
					GCEventLog.log.debug("Selecting events after id " + mEventLog.startFromId);
					cursor = db.query(GCEventLog.TABLE, new String[] { "id", "name", "args" }, "id>?", new String[] { Long.toString(mEventLog.startFromId) }, null, null, null);
					// Sleeps until track, setDelegate or removeIds notifies. The continue still
					// closes the cursor in finally.
					if (cursor.isAfterLast() || mEventLog.delegate == null) {
						mEventLog.processLock.wait();
						continue;
					}
				}

				// Pass any events to delegate
				boolean hasMore = false;
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					String name = cursor.getString(1);
					String argsStr = cursor.getString(2);

					// Deserialize JSON
					JSONObject argsJson = new JSONObject(argsStr);
					Iterator<String> it = argsJson.keys();
					Map<String, Object> argsMap = new HashMap<String, Object>();
					while (it.hasNext()) {
						String key = it.next();
						argsMap.put(key, argsJson.get(key));
					}

					// Create event
					GCEventLog.Event thisEvent = new GCEventLog.Event(id, name, argsMap);

					// Pass to delegate. If there are more events after this one fill hasMore=true so that
					// the delegate doesn't have to poll for events after getting all pending messages sent.
					// Note delegate is NOT synchronized!
					hasMore = !cursor.isLast();
					// The id is the creation time in milliseconds, so the difference gives the
					// event's age.
					GCEventLog.log.debug(String.format("Passing event id %d (%s) to delegate - Event is %s secs old", thisEvent.id, thisEvent.name, (System.currentTimeMillis() - thisEvent.id) / 1000.0));
					mEventLog.delegate.onEvent(thisEvent, hasMore);
					// Advancing the id keeps delivered but not yet removed rows from being
					// delivered again. setDelegate resets it to 0.
					mEventLog.startFromId = thisEvent.id;
				}

				// Wait a bit to avoid spinning unnecessarily
				synchronized (mEventLog.processLock) {
					// Notify also ends this wait early. Otherwise new rows are checked again after
					// at most 10 seconds.
					mEventLog.processLock.wait(10000L);
				}
			} catch (Exception e) {
				GCEventLog.log.error("Processing thread interrupted!", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}
}
