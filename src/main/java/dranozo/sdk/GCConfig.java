/*
 * Reads DranoZo.config through GCFileSystem into one string, parses it as JSON and builds one
 * typed object per top-level section. setup makes the single shared instance on its first call,
 * and C and instance then both refer to it. A static override string replaces the file text, and a
 * gates JSON stored in GCState replaces the file's gatesconfig section. Checked failures are
 * wrapped in GCException and thrown from the constructor without a throws clause, through
 * sneakyThrow.
 */
package dranozo.sdk;

import android.content.Context;
import android.os.Build;

import dranozo.sdk.utilities.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses DranoZo.config into typed sections. Any missing key or malformed value makes loading
 * fail as a whole.
 */
public class GCConfig {
    private static Log log = new Log("GCConfig");

    /**
     * Stays null until setup is called.
     */
    public static GCConfig C;

    /** The same instance as C. */
    public static GCConfig instance;

    /**
     * If set before setup, this text is parsed instead of the file, but the file is still opened
     * and read first.
     */
    static public String override;

    /** Static */
    public static void setup(Context context) {
        // Only the first call constructs; later calls keep the existing instance even if override
        // has changed.
        if (C == null) {
            instance = C = new GCConfig(context);
        }
    }

    public static boolean isEmulator() {
        // True only when Build.MODEL contains this exact substring.
        return Build.MODEL.contains("Android SDK built for x86");
    }

    public GCConfig(Context context) {
        try {
            StringBuilder builder = new StringBuilder();
            // try-with-resources closes the reader even when a read throws.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(GCFileSystem.open(context, "DranoZo.config")))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                    // readLine strips line terminators, so one is re-added per line; JSON parsing
                    // does not depend on them.
                    builder.append("\n");
                }
            }

            String raw = builder.toString();

            if (override != null) {
                raw = override;
            }

            JSONObject root = new JSONObject(raw);
            // Sections are built in this order, and the first failure aborts the rest.
            this.dranozo = new DranoZoConfig(context, root.getJSONObject("dranozo"));
            this.adjust = new AdjustConfig(root.getJSONObject("adjust"));
            this.googleplay = new GooglePlayConfig(root.getJSONObject("googleplay"));

            JSONObject parsedGatesConfig;
            String gatesConfigJSON = GCState.getGatesConfigJSON();
            // A non-empty stored string takes precedence. If it is invalid JSON, the whole load
            // fails instead of falling back to the file's section.
            if (gatesConfigJSON != null && !gatesConfigJSON.equals("")) {
                parsedGatesConfig = new JSONObject(gatesConfigJSON);
            } else {
                parsedGatesConfig = root.getJSONObject("gatesconfig");
            }
            this.gatesconfig = new GatesConfig(parsedGatesConfig);

            this.gates = new GateConfig(root.getJSONObject("gates"));
            this.games = new GamesConfig(root.getJSONObject("games"));
        } catch (Exception e) {
            // The throw keyword only satisfies the compiler, because sneakyThrow always throws and
            // never returns.
            throw sneakyThrow(new GCException("Unable to load DranoZo.config", e));
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the checked GCException propagates unchanged while T
        // is inferred as unchecked at the call site.
        throw (T) thrown;
    }

    /** Instance */
    public final DranoZoConfig dranozo;
    public final AdjustConfig adjust;
    public final GooglePlayConfig googleplay;
    /**
     * Unlike the other sections this field is not final, so it can be replaced after loading.
     */
    public GatesConfig gatesconfig;
    public final GateConfig gates;
    public final GamesConfig games;

    public static class DranoZoConfig {
        public DranoZoConfig(Context context, JSONObject raw) throws JSONException {
            this.name = raw.getString("name");
            // In the dranozo.app package, the configured name is always replaced with "DranoZo".
            if (context.getPackageName().equals("dranozo.app"))
            {
                this.name = "DranoZo";
            }

            // Genres are copied in array order.
            JSONArray genresArray =raw.getJSONArray("genres");
            this.genres = new String[genresArray.length()];
            for (int i = 0; i < genresArray.length(); ++i) {
                this.genres[i] = genresArray.getString(i);
            }
            this.apiKey = raw.getString("apikey");
            this.urlScheme = raw.getString("urlscheme");
            this.mode = raw.getString("mode");
            this.slug = raw.getString("slug");
            this.backgroundVideo = raw.getString("background_video");
        }

        public String[] genres;
        public String name;
        public String apiKey;
        public String urlScheme;
        public String mode;
        public String slug;
        public String backgroundVideo;
    }

    public static class AdjustConfig {
        public AdjustConfig(JSONObject raw) throws JSONException {
            this.appToken = raw.getString("apptoken");
            // Kept as the raw string; it is not parsed further here.
            this.events = raw.getString("events");
        }

        public String appToken;
        public String events;
    }

    public static class GooglePlayConfig {
        public static class Product {
            /**
             * Every field, including the day counts, is read as a string.
             */
            public Product(JSONObject raw) throws JSONException {
                this.Name = raw.getString("name");
                this.Description = raw.getString("description");
                this.ProductID = raw.getString("product_id");
                this.TrialPeriod = raw.getString("trial_period");
                this.TrialPeriodDays = raw.getString("trial_period_days");
                this.SubscriptionPeriod = raw.getString("subscription_period");
                this.SubscriptionPeriodDays = raw.getString("subscription_period_days");
            }

            public String Name;
            public String Description;
            public String ProductID;
            public String TrialPeriod;
            public String TrialPeriodDays;
            public String SubscriptionPeriod;
            public String SubscriptionPeriodDays;
        }
        public static class GoogleServiceConfig {
            public GoogleServiceConfig(JSONObject raw) throws JSONException {
                // Only the first client and its first api_key entry are used; an empty array
                // throws.
                JSONObject client = raw.getJSONArray("client").getJSONObject(0);
                this.apiKey = client.getJSONArray("api_key").getJSONObject(0).getString("current_key");
                this.applicationId = client.getJSONObject("client_info").getString("mobilesdk_app_id");

                JSONObject projectInfo = raw.getJSONObject("project_info");
                this.projectId = projectInfo.getString("project_id");
                this.projectNumber = projectInfo.getString("project_number");
            }

            public final String apiKey;
            public final String applicationId;
            public final String projectId;
            public final String projectNumber;
        }

        public GooglePlayConfig(JSONObject raw) throws JSONException {
            JSONArray productsArray = raw.getJSONArray("products");
            ArrayList<Product> products = new ArrayList<Product>();
            for (int i = 0; i < productsArray.length(); ++i) {
                products.add(new Product(productsArray.getJSONObject(i)));
            }
            this.products = products.toArray(new Product[0]);
            this.services = new GoogleServiceConfig(raw.getJSONObject("google_services_json"));
        }

        public final Product[] products;
        public GoogleServiceConfig services;
    }

    /**
     * Duplicate entries collapse and array order is lost.
     */
    private static HashSet<String> getJSONStringSet(JSONObject jsonObject, String name) throws JSONException {
        HashSet<String> set = new HashSet<>();
        JSONArray jsonArray = jsonObject.getJSONArray(name);
        for (int i = 0; i < jsonArray.length(); i++) {
            set.add(jsonArray.getString(i));
        }
        return set;
    }

    public static class GateConfig {
        public GateConfig(JSONObject json) throws JSONException {

            // Each top-level key becomes a gate type name mapped to its parsed GateType.
            Iterator keysIterator = json.keys();
            while (keysIterator.hasNext()) {
                String key = (String) keysIterator.next();
                this.gateTypes.put(key, new GateType(json.getJSONObject(key)));
            }
        }

        public static class GateType {
            public String type;
            public Config config;

            public static class Config {
                public String bullet1;
                public String bullet2;
                public String bullet3;
                public String bullet4;
                public String gamename;
                public String header;
                public HashSet<String> icons;

                /**
                 * Leaves every field null, for building a Config without JSON.
                 */
                public Config() {

                }

                public Config(JSONObject json) throws JSONException {
                    bullet1 = json.getString("bullet1");
                    bullet2 = json.getString("bullet2");
                    bullet3 = json.getString("bullet3");
                    bullet4 = json.getString("bullet4");
                    gamename = json.getString("gamename");
                    header = json.getString("header");
                    icons = getJSONStringSet(json, "icons");
                }
            }

            public GateType(JSONObject json) throws JSONException {
                type = json.getString("type");
                config = new Config(json.getJSONObject("config"));
            }

            public GateType() {

            }
        }

        /**
         * Initialized at declaration, so it exists before the constructor body fills it.
         */
        public HashMap<String, GateType> gateTypes = new HashMap<>();

    }

    public static class GamesConfig {
        public static class GameConfig {
            public GameConfig(JSONObject json) throws JSONException {
                id = json.getString("id");
                slug = json.getString("slug");
                name = json.getString("name");
                subtitle = json.getString("subtitle");
                shortDescription = json.getString("short_description");
                description = json.getString("description");
                subscriberFeatures = getStringArray(json, "subscriber_features");
                urlScheme = json.getString("url_scheme");
                tags = getStringArray(json, "tags");
                genres = getStringArray(json, "genres");
                iosAppStoreId = json.getString("ios_app_store_id");
                iosBundleId = json.getString("ios_bundle_id");
                // Both release dates are read as longs and stored without conversion.
                iosReleaseDate = json.getLong("ios_release_date");
                androidPackageName = json.getString("android_package_name");
                androidReleaseDate = json.getLong("android_release_date");
                iconUrl = json.getString("icon_url");
                coverUrl = json.getString("cover_url");
                trailerUrl = json.getString("trailer_url");
                backgroundImageUrl = json.getString("background_image_url");
                backgroundVideoStreamUrl = json.getString("background_video_stream_url");
            }

            private String[] getStringArray(JSONObject jsonObject, String name) throws JSONException {
                JSONArray jsonArray = jsonObject.getJSONArray(name);
                String[] stringArray = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    stringArray[i] = jsonArray.getString(i);
                }
                return stringArray;
            }

            public final String id;
            public final String slug;
            public final String name;
            public final String subtitle;
            public final String shortDescription;
            public final String description;
            public final String[] subscriberFeatures;
            public final String urlScheme;
            public final String[] tags;
            public final String[] genres;
            public final String iosAppStoreId;
            public final String iosBundleId;
            public final long iosReleaseDate;
            public final String androidPackageName;
            public final long androidReleaseDate;
            public final String iconUrl;
            public final String coverUrl;
            public final String trailerUrl;
            public final String backgroundImageUrl;
            public final String backgroundVideoStreamUrl;
        }

        public GamesConfig(JSONObject json) throws JSONException {
            Iterator keysIterator = json.keys();
            while (keysIterator.hasNext()) {
                String key = (String) keysIterator.next();
                // Games are keyed by their JSON object key, not by their id field, and get looks
                // them up by that key.
                this.games.put(key, new GameConfig(json.getJSONObject(key)));
            }
        }

        /**
         * Returns the map's live values view rather than a copy.
         */
        public Collection<GameConfig> all() {
            return games.values();
        }

        /**
         * Returns null when no game has that key.
         */
        public GameConfig get(String id) {
            return games.get(id);
        }

        private HashMap<String, GameConfig> games = new HashMap<>();
    }

    public static class GatesConfig {
        public enum Position {
            top_right,
            bottom_right,
            bottom_left,
            top_left
        }

        public enum Type {
            postioned,
            timed,
            disabled,
            hardstartgate
        }


        public Position timerPosition;
        public Type type;
        public int timedGateSeconds;

        public GatesConfig(JSONObject raw) throws JSONException {
            // type is an index into declaration order: 0 postioned, 1 timed, 2 disabled, 3
            // hardstartgate. An out-of-range index throws ArrayIndexOutOfBoundsException, and
            // reordering the constants changes the meaning of stored configs.
            this.type = Type.values()[raw.getInt("type")];
            this.timedGateSeconds = raw.getInt("timed_gate_seconds");
            // Same indexing: 0 top_right, 1 bottom_right, 2 bottom_left, 3 top_left.
            this.timerPosition = Position.values()[raw.getInt("timer_position")];
        }

        public String getDescription() {
            switch (type) {
                case timed:
                    // Example: timed with 30 seconds at top_left gives "Timed(30) top_left)".
                    return "Timed(" + timedGateSeconds + ") " + timerPosition + ")";
                case postioned:
                    return "Positioned";
                case hardstartgate:
                    return "Hard Start Gate";
                // Also reached by disabled, the only constant without its own case.
                default:
                    return "Disabled";
            }
        }
    }
}
