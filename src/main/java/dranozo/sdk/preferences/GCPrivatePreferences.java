package dranozo.sdk.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values private to this app, kept in its own SharedPreferences. Writes are committed at once, so
 * a read right after a write sees the new value.
 */
public class GCPrivatePreferences
{
    private final SharedPreferences preferences;

    public GCPrivatePreferences(Context context)
    {
        preferences = context.getSharedPreferences("dranozo.private", Context.MODE_PRIVATE);
    }

    /**
     * Returns defaultVal, null included, when the key is unset.
     */
    public String getValueForKey(String key, String defaultVal)
    {
        return preferences.getString(key, defaultVal);
    }

    /**
     * A null value removes the key.
     */
    public void setValueForKey(String key, String value)
    {
        if (value == null) {
            preferences.edit().remove(key).commit();
        } else {
            preferences.edit().putString(key, value).commit();
        }
    }
}
