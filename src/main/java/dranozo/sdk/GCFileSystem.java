/*
 * Loads files from the app's assets under a dranozo/ folder and caches decoded drawables by path.
 * open and openFd log and return null when an asset can't be opened. openDrawable reads through
 * openFd and falls back to the bundled logomark drawable if decoding fails. It keeps one cached
 * entry per path until clearDrawables empties the map.
 */
package dranozo.sdk;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;

import dranozo.sdk.utilities.Log;

import java.io.InputStream;
import java.util.HashMap;

public class GCFileSystem {
  private static final Log log = new Log("GCFileSystem");

  public static InputStream open(Context context, String path) {
    // Callers pass paths relative to the dranozo/ asset folder.
    path = "dranozo/" + path;
    InputStream result = null;
    try {
      result = context.getAssets().open(path);
    } catch (Exception e) {
      log.error("Failed to open InputStream for " + path, e);
    }
    if (result == null) {
      log.error("Failed to open InputStream for " + path + " (result is null ??)");
    }
    return result;
  }

  public static AssetFileDescriptor openFd(Context context, String path) {
    path = "dranozo/" + path;
    AssetFileDescriptor result = null;
    try {
      result = context.getAssets().openFd(path);
    } catch (Exception e) {
      log.error("Failed to open AssetFileDescriptor for " + path, e);
    }
    if (result == null) {
      log.error("Failed to open AssetFileDescriptor for " + path + " (result is null ??)");
    }
    return result;
  }

  private static class CachedDrawable {
    public Drawable drawable;
    public long lastUsed;
    public int useCount;
  }
  /**
   * Keyed by the unprefixed path given to openDrawable.
   */
  private static HashMap<String, CachedDrawable> _drawableCache = new HashMap<>();

  public static void clearDrawables() {
    _drawableCache.clear();
  }

  public static Drawable openDrawable(Context context, String path) {
    CachedDrawable cached = _drawableCache.get(path);
    if (cached == null) {
      AssetFileDescriptor descriptor = openFd(context, path);
      Drawable drawable;
      try (InputStream in = descriptor.createInputStream()) {
        drawable = Drawable.createFromStream(in, null);
      } catch (Exception e) {
        drawable = context.getDrawable(R.drawable.logomark);
      }
      cached = new CachedDrawable();
      cached.drawable = drawable;

      _drawableCache.put(path, cached);
    }
    // Use count and last-use time are updated on every call, hit or miss.
    cached.useCount++;
    cached.lastUsed = System.currentTimeMillis();
    return cached.drawable;
  }
}
