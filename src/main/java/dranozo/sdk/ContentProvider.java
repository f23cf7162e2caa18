/*
 * Stores string rows of key, value and context in the SQLite table "preferences" inside
 * dranozo.db, and at start-up also records in GCAudioLogic whether other audio was already
 * playing. The database is opened lazily through an SQLiteOpenHelper that insert and query share.
 * Insert overwrites by key, query answers only the "key" selection, and delete and update change
 * nothing.
 */
package dranozo.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.AudioManager;
import android.net.Uri;

import dranozo.sdk.utilities.Log;

/**
 * Keeps string rows of key, value and context in one table of dranozo.db and answers queries
 * through the fixed selection "key".
 */
public class ContentProvider extends android.content.ContentProvider {

  private static Log log = new Log("ContentProvider");
  public static final String POSTFIX = ".gameclubcontentprovider";
  public static final String TABLE_NAME = "preferences";
  private SQLiteOpenHelper _db;

  public ContentProvider() {

  }

  @Override
  public boolean onCreate() {
    Log.init(getContext());
    log.info("Opening dranozo.db");
    try {
      // Version 1 with an empty onUpgrade, so the table is created only when the database file is
      // first made. Because key is the primary key, the CONFLICT_REPLACE insert below replaces an
      // existing row.
      _db = new SQLiteOpenHelper(getContext(), "dranozo.db", null, 1) {

        @Override
        public void onCreate(SQLiteDatabase db) {
          db.execSQL("CREATE TABLE " + TABLE_NAME + " (`key` TEXT NOT NULL PRIMARY KEY, `value` TEXT, `context` TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
      };
    } catch (Exception e) {
      log.error("Error opening dranozo.db", e);
    }
    try {
      AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
      // isMusicActive reports other playback at the moment the provider is created, which happens
      // early in process start-up.
      GCAudioLogic.otherAudioPlayingAtLaunch = am.isMusicActive();
    } catch(Exception e) {
      log.error("Unable to get other audio state at launch", e);
    }
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

    // Any selection other than "key" gets null. With rows a, b, c and selectionArgs {"b"}, the
    // CASE ranks b as 1 and the rest as 2, giving b, a, c. The argument passes through
    // sqlEscapeString, so it becomes a quoted SQL literal.
    switch (selection) {
      case "key":

        // Sorts the requested key first, then all other rows by key
        return _db.getReadableDatabase().query(
                TABLE_NAME,
                projection,
                "",
                new String[0],
            null,
                null,
                "CASE WHEN key = " + DatabaseUtils.sqlEscapeString(selectionArgs[0]) + " THEN 1 ELSE 2 END, key"
        );
    }
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return "application/text";
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // An existing key is replaced rather than rejected, so insert works as an upsert; the caller's
    // uri is returned unchanged.
    _db.getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    return uri;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // Rows are only ever written by insert; this method and update report zero rows affected.
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
