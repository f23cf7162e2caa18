/*
 * Keeps the current experiment assignments, each an experiment ID mapped to a variation ID and
 * value, and answers lookups for them. setExperiments serializes a map to JSON, stores it through
 * GCState and caches both the map and the string. getExperiment compares GCState's stored
 * experiment and override strings with the cached strings, re-parses only when they differ, and
 * lays override entries over the base entries. A one-shot callback list lets waitFor defer answers
 * until the first setExperiments call; after that the list is null and waitFor answers at once.
 */
package dranozo.sdk;

import dranozo.sdk.utilities.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCExperiments {
  private static Log log = new Log("GCExperiments");

  static private final Object callbacksLock = new Object();
  /**
   * Pending waitFor retries; set to null for good by the first setExperiments, after which waitFor
   * never queues.
   */
  static private ArrayList<Runnable> callbacks = new ArrayList<>();

  public static class Experiment {
    private String experimentID;
    private String variationID;
    private String variationValue;

    public Experiment(String experimentID, String variationID, String variationValue) {
      this.experimentID = experimentID;
      this.variationID = variationID;
      this.variationValue = variationValue;
    }

    public String getExperimentID() {
      return this.experimentID;
    }

    public String getVariationID() {
      return this.variationID;
    }

    public String getVariationValue() {
      return this.variationValue;
    }
  }

  public static HashMap<String, Experiment> experimentsCache = new HashMap<>();
  static private String experimentsCacheValue = "";
  static private String overridesCacheValue = "";

  public static void setExperiments(HashMap<String, Experiment> experiments) {
    String serializedExperiments = serializeExperiments(experiments);
    GCState.setExperiments(serializedExperiments);
    synchronized (GCExperiments.class) {
      experimentsCache = experiments;
      experimentsCacheValue = serializedExperiments;
      // The overrides are applied again over the new experiments.
      overridesCacheValue = "";
    }

    // The list is nulled before the callbacks run, so each queued waitFor re-enters, sees null and
    // resolves at once instead of queueing again; the lock is reentrant, so retaking it inside is
    // allowed.
    synchronized (callbacksLock) {
      if (callbacks != null) {
        ArrayList<Runnable> list = callbacks;
        callbacks = null;

        for (Runnable cb : list) {
          cb.run();
        }
      }
    }
  }

  /**
   * Shares the GCExperiments.class monitor with setExperiments.
   */
  static synchronized public Experiment getExperiment(String experimentID) {
    String serializedExperiments = GCState.getExperiments();
    if (!serializedExperiments.equals(experimentsCacheValue)) {
      experimentsCache = parseExperiments(serializedExperiments, null);
      experimentsCacheValue = serializedExperiments;
      // Clearing this forces the stored overrides to be laid over the newly parsed base, unless
      // the override string is itself empty.
      overridesCacheValue = "";
    }
    String serializedOverrides = GCState.getExperimentsOverride();
    if (!serializedOverrides.equals(overridesCacheValue)) {
      // Overrides are written into the current cache map, replacing base entries with the same
      // experimentID and adding the rest.
      experimentsCache = parseExperiments(serializedOverrides, experimentsCache);
      overridesCacheValue = serializedOverrides;
    }
    return experimentsCache.get(experimentID);
  }

  public static String serializeExperiments(HashMap<String, Experiment> experiments) {
    JSONArray experimentArray = new JSONArray();

    for (GCExperiments.Experiment experiment: experiments.values()) {
      JSONObject exp = new JSONObject();

      try {
        exp.put("experimentID", experiment.getExperimentID());
        exp.put("variationID", experiment.getVariationID());
        exp.put("variationValue", experiment.getVariationValue());
        experimentArray.put(exp);
      }
      catch (JSONException e) {
        // sneakyThrow already throws; the throw keyword only tells the compiler this path ends, so
        // a JSONException escapes undeclared.
        throw sneakyThrow(e);
      }

      log.info("Experiment "+experiment.getExperimentID()+" = "+experiment.getVariationID());
    }

    return experimentArray.toString();
  }

  public static HashMap<String, Experiment> parseExperiments(String serializedExperiments, HashMap<String, Experiment> out) {
    if (out == null) {
      out = new HashMap<>();
    }
    try {
      JSONArray experimentsJSON = new JSONArray(serializedExperiments);

      for (int i = 0; i < experimentsJSON.length(); i++) {
        JSONObject experiment = experimentsJSON.getJSONObject(i);

        // A repeated experimentID keeps the later element; if parsing fails midway, entries read
        // before the failure stay in the returned map.
        out.put(experiment.getString("experimentID"), new Experiment(
          experiment.getString("experimentID"),
          experiment.getString("variationID"),
          experiment.getString("variationValue")));
      }
    } catch (JSONException e) {
      log.error("Error parsing json: " + serializedExperiments, e);
    }

    return out;
  }

  public static String get(String experimentID, String def) {
    Experiment experiment = getExperiment(experimentID);
    if (experiment != null) {
      String variationID = experiment.getVariationID();

      // A "[control]" variation, like an unknown experiment, yields the default: get("x","a")
      // returns "a" in both cases.
      if (!variationID.equals("[control]")) {
        return variationID;
      }
    }
    return def;
  }

  public interface IExperimentCallback {
    public void onResolved(String variationID);
  }

  public static void waitFor(String experimentID, String def, IExperimentCallback callback) {
    Experiment experiment = getExperiment(experimentID);
    synchronized (callbacksLock) {
      if (experiment != null) {
        callback.onResolved(experiment.getVariationID());
      } else if (callbacks == null) {
        callback.onResolved(def);
      } else {
        callbacks.add(() -> waitFor(experimentID, def, callback));
      }
    }
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
