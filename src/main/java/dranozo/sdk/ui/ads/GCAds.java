/*
 * Keeps one video ad ready for display by resolving where its media lives on a background thread.
 * load hands an Ad to the daemon "Ad Loader" thread through the loadAd slot guarded by asyncLock.
 * The thread sets localPath, publishes the ad as currentAd and saves its JSON through GCState. The
 * constructor reloads the ad saved that way, so after a restart getCurrentAd can return the last
 * ad once the loader has processed it again.
 */
package dranozo.sdk.ui.ads;

import android.content.Context;
import android.net.Uri;
import android.util.JsonWriter;

import dranozo.sdk.GCState;
import dranozo.sdk.utilities.DiskCache;
import dranozo.sdk.utilities.Log;

import java.io.StringWriter;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

public class GCAds {
    private static final Log log = new Log("GCAds");

    /**
     * Pending ad handed from load to the loader thread. It holds at most one ad, so a second load
     * before the thread wakes replaces the first; it is read and written only under asyncLock.
     */
    private Ad loadAd;
    /**
     * Last ad the loader finished; stays null until an ad with a non-null url has been processed.
     */
    private Ad currentAd;

    private final Object asyncLock = new Object();

    private final DiskCache cache;

    public static class Ad {
        public enum AdType { video }
        public enum PresentationType { fullscreencover, fullscreeninside }
        public enum ActionType { none, url, appstore }

        public final String id;
        public final AdType type;

        public final int skipTime;
        public final String url;

        public final PresentationType presentation;

        public final ActionType action;
        public final String actionValue;
        public final String actionCaption;
        public final String actionSubCaption;

        public Uri localPath;

        public Ad(String id, AdType type, int skipTime, String url, PresentationType presentation, ActionType action, String actionValue, String actionCaption, String actionSubCaption) {
            this.id = id;
            this.type = type;
            this.skipTime = skipTime;
            this.url = url;
            this.presentation = presentation;
            this.action = action;
            this.actionValue = actionValue;
            this.actionCaption = actionCaption;
            this.actionSubCaption = actionSubCaption;
        }

        /**
         * Throws if a key is missing or an enum name is unknown. The keys match toJSON, and the
         * action fields that toJSON wrote as null come back null; localPath is not stored and is
         * worked out again when the ad is loaded.
         */
        public Ad(JSONObject obj) throws JSONException {
            this(obj.getString("id"), AdType.valueOf(obj.getString("type")), obj.getInt("skipTime"), obj.getString("url"), PresentationType.valueOf(obj.getString("presentation")), ActionType.valueOf(obj.getString("action")), obj.isNull("actionValue") ? null : obj.getString("actionValue"), obj.isNull("actionCaption") ? null : obj.getString("actionCaption"), obj.isNull("actionSubCaption") ? null : obj.getString("actionSubCaption"));
        }

        /**
         * SneakyThrows lets JsonWriter's checked IOException pass without a throws clause.
         */
        @SneakyThrows
        public String toJSON() {
            var sw = new StringWriter();
            var writer = new JsonWriter(sw);

            writer.beginObject();
                writer.name("id"); writer.value(id);
                // Enum values are written with toString, which for these enums is the constant
                // name, so valueOf in the JSON constructor reads them back.
                writer.name("type"); writer.value(type.toString());
                writer.name("skipTime"); writer.value(skipTime);
                writer.name("url"); writer.value(url);
                writer.name("presentation"); writer.value(presentation.toString());
                writer.name("action"); writer.value(action.toString());
                writer.name("actionValue"); writer.value(actionValue);
                writer.name("actionCaption"); writer.value(actionCaption);
                writer.name("actionSubCaption"); writer.value(actionSubCaption);
            writer.endObject();

            writer.flush();
            writer.close();

            return sw.getBuffer().toString();
        }
    }

    public GCAds(Context context) {
        this.cache = new DiskCache(context);

        try {
            // A saved ad goes through load like a new one, so it is not current until the loader
            // has resolved it again; malformed saved JSON is only logged.
            String metaData = GCState.getSavedAdMetaData();

            if (metaData != null) {
                log.debug("Getting Ad meta data from [" + metaData + "]");
                this.load(new Ad(new JSONObject(metaData)));
            }
        } catch (Exception e) {
            log.error("Initializing default Ad failed with " + e.getMessage(), e);
        }

        // Runs for the life of the process, handling one pending ad at a time and logging any
        // failure before waiting for the next.
        var load_thread = new Thread(() -> {
            while (true) {
                try {
                    Ad ad;

                    synchronized (this.asyncLock) {
                        // The loop guards against spurious wakeups; load may also run before this
                        // thread starts, in which case loadAd is already set and no wait happens.
                        while (this.loadAd == null) {
                            this.asyncLock.wait();
                        }

                        ad = this.loadAd;
                        // Clearing the slot under the lock lets load queue the next ad while this
                        // one is resolved outside the lock.
                        this.loadAd = null;
                    }

                    // An ad without a url is dropped, and currentAd and the saved data keep the
                    // previous ad.
                    if (ad.url != null) {
                        // Both http and https urls go through the disk cache; any other url is
                        // parsed directly into a Uri.
                        if (ad.url.startsWith("http")) {
                            ad.localPath = this.cache.get(ad.url);
                        } else {
                            ad.localPath = Uri.parse(ad.url);
                        }

                        // Publishing and saving under the same lock keeps getCurrentAd and the
                        // persisted JSON describing the same ad.
                        synchronized(this.asyncLock) {
                            this.currentAd = ad;
                            GCState.setSavedAdMetaData(ad.toJSON());
                        }
                    }

                } catch (Exception e) {
                    log.error("Ad Loader failed with " + e.getMessage(), e);
                }
            }
        }, "Ad Loader");

        // A daemon thread, so the endless loop never keeps the process from exiting.
        load_thread.setDaemon(true);
        load_thread.start();
    }

    public Ad getCurrentAd() {
        synchronized (this.asyncLock) {
            return this.currentAd;
        }
    }

    /**
     * Callable from any thread; notify wakes the one loader thread waiting on asyncLock.
     */
    public void load(Ad ad) {
        synchronized (this.asyncLock) {
            this.loadAd = ad;
            this.asyncLock.notify();
        }
    }
}
