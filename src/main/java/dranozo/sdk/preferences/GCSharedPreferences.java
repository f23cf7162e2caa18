/*
 * Resolves string preferences shared between apps with the same signature, using content providers
 * whose authority ends with ContentProvider.POSTFIX and an in-memory cache in front of them. Reads
 * check the cache, then this app's provider, then each other matching provider, and copy new
 * values found elsewhere back into this app's provider. Writes update the cache at once and queue
 * one insert per provider. A daemon thread started in the constructor drains that queue under
 * _writeLock. The provider list is scanned lazily and kept until clearContentProviders resets it
 * along with the cache.
 */
package dranozo.sdk.preferences;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;

import dranozo.sdk.ContentProvider;
import dranozo.sdk.utilities.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GCSharedPreferences
{
    /**
     * Key-to-value cache consulted before any provider; it also holds defaults once a lookup has
     * failed, so a later lookup of that key returns the default without querying.
     */
    HashMap<String, String> _keyValueCache = new HashMap<>();

    private final Object _writeLock = new Object();
    /**
     * FIFO queue of pending provider inserts, guarded by _writeLock; producers append and notify,
     * and the writer thread removes from index 0.
     */
    private ArrayList<WriteSet> _writeSets = new ArrayList<>();

    private static class WriteSet
    {
        public WriteSet(String auth,String k,String v) { authority =auth ; key = k; value = v;}
        public String authority;
        public String key;
        public String value;

    }

    private Context context;
    private ContentResolver resolver;
    private final String myauthority;
    /**
     * Cached provider authorities; null or empty means the next lookup rescans installed packages.
     */
    ArrayList<String> gcproviders;
    private static final Log log = new Log("SharedPreferences",false,true,true);


    public GCSharedPreferences(Context ctx)
    {
        context = ctx;
        resolver =context.getContentResolver();
        myauthority = context.getPackageName() + ContentProvider.POSTFIX;
        // Background writer that drains queued writes into the content providers
        Thread t = new Thread(()->{
                    // Writes are applied one at a time in queue order, so two writes to the same
                    // key and authority land in the order they were set.
                    while(true) {
                        WriteSet w = null;
                        synchronized (_writeLock) {
                            while (_writeSets.size() == 0) {
                                try {
                                    _writeLock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            w = _writeSets.remove(0);
                        }
                        ContentProviderClient c = null;
                        Uri uri = createUriForAuthority(w.authority);
                        try {
                            ContentValues values = new ContentValues();
                            values.put("key", w.key);
                            values.put("value", w.value);

                            // A failed insert is logged and dropped; it is not requeued.
                            c = resolver.acquireUnstableContentProviderClient(uri);
                            c.insert(uri, values);
                        } catch (Exception e) {
                            log.error("Failed to set ["+w.key+"]=["+w.value +"] on " + w.authority,e);
                        }finally{
                            // Clients are closed on API N and above and released on older
                            // versions.
                            if(c!=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                                c.close();
                            } else if(c!=null) {
                                c.release();
                            }
                        }
                    }
                }
                );
        // As a daemon thread, the writer does not keep the process alive, so queued writes may be
        // lost at exit.
        t.setDaemon(true);
        t.start();
    }

    private Uri createUriForAuthority (String authority){
        return Uri.parse("content://" + authority + "/" + "preferences");
    }

    /**
     * Queries one provider, caches each non-null row that differs from the cache, and returns the
     * cached value for key. Time spent is appended to benchmark even when the query throws.
     */
    private String getValueForAuth(String authority, String key,StringBuffer benchmark) throws RemoteException {
        Cursor c = null;
        ContentProviderClient cpc = null;
        long start = System.currentTimeMillis();
        Uri uri = createUriForAuthority(authority);
        try{

            String[] columns = new String[]{
                    "key",
                    "value",
            };

            String where = "key";
            cpc = resolver.acquireUnstableContentProviderClient(uri);
            c = cpc.query(uri,columns,where,new String[]{key},null);
            if(c != null) {
                while (c.moveToNext()) {
                    String k = c.getString(0);
                    String v = c.getString(1);
                    System.out.println("Reading cursor " + k + "=" +v );
                    if(v != null && !v.equals(_keyValueCache.get(k))) {
                        _keyValueCache.put(k,v);
                        // Values read from a foreign provider are queued for this app's own
                        // provider, so the next uncached read finds them on the first query.
                        if(!authority.equals(myauthority))
                            setValueForAuth(myauthority,k,v);
                    }
                }
            }
            return _keyValueCache.get(key);
        }finally {
            if(c != null)
                c.close();
            if(cpc != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                cpc.close();
            else if(cpc != null)
                cpc.release();

            long delay = System.currentTimeMillis()-start;
            benchmark.append("GET "+authority+":"+delay +"ms ");
        }
    }

    private void setValueForAuth(String authority, String key, String value){
        _keyValueCache.put(key,value);
        synchronized(_writeLock){
            _writeSets.add(new WriteSet(authority,key,value));
            _writeLock.notify();
        }
    }

    private ArrayList<String> getDranoZoContentProviderAuthorities(StringBuffer benchmark){

        // An empty result is not remembered, so with no matching providers every call rescans the
        // packages.
        if(gcproviders == null || gcproviders.size() == 0) {

            long start = System.currentTimeMillis();

            ArrayList<String> list = new ArrayList<>();
            try {
                List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);


                for (PackageInfo pack : packs) {

                    ProviderInfo[] providers = pack.providers;
                    if (providers == null)
                        continue;
                    // Other apps share state only when signed like this one.
                    if (!pack.packageName.equals(context.getPackageName())
                            && context.getPackageManager().checkSignatures(context.getPackageName(), pack.packageName) != PackageManager.SIGNATURE_MATCH)
                        continue;
                    for (ProviderInfo provider : providers) {
                        if (provider == null)
                            continue;
                        // This app's own provider is included here and is not exempt from the
                        // suffix check.
                        if (provider.authority != null && provider.authority.endsWith(ContentProvider.POSTFIX)) {
                            list.add(provider.authority);
                        }
                    }
                }
            } catch (Exception e) {
                // If the scan fails partway, the authorities collected so far are still cached.
                log.error("Unable to get DranoZo content providers", e);
            }
            gcproviders = list;
            long delay = System.currentTimeMillis() - start;
            benchmark.append("LIST:"+delay+"ms ");
        }

        return gcproviders;
    }

    /**
     * For example, on a cache miss with providers [own, B, C], the own provider is queried first,
     * own is skipped in the loop, and if B throws, providermiss becomes 1 and C is tried; the
     * first non-null value wins.
     */
    public String getValueForKey(String key, String defaultVal)
    {
        String v = _keyValueCache.get(key);
        if(v!=null) {
            return v;
        }

        int providerhit = 0;
        int providermiss = 0;
        long start = System.currentTimeMillis();
        StringBuffer benchmark = new StringBuffer();
        try {
            String val = getValueForAuth(myauthority ,key,benchmark);
            providerhit++;
            if(val != null)
                return val;

            List<String> authorities = getDranoZoContentProviderAuthorities(benchmark);

            for (String authority : authorities) {
                if(authority.equals(myauthority))
                    continue;
                try {
                    log.debug("Trying to get shared preference (" + authority + ") " + key);

                    val = getValueForAuth(authority,key,benchmark);
                    providerhit++;
                    if (val != null){
                        return val;
                    }
                } catch (Exception e) {
                    providermiss++;
                }
            }
            return defaultVal;

        } catch (Exception e) {
            providermiss++;
            return defaultVal;
        }finally {
            // The default is cached only once no provider has given a value.
            _keyValueCache.putIfAbsent(key, defaultVal);
            if(providerhit == 0)
                log.error("All content providers ("+providermiss+") failed to provide shared preference " + key);

            long delay = System.currentTimeMillis()-start;
            // A slow lookup logs the benchmark trail, such as "GET own:12ms LIST:40ms GET b:600ms
            // ", to show which step took the time.
            if(delay > 500)
                log.error("Excessive time ("+delay+"ms) used to look up shared property with key [" + key + "] " + benchmark.toString());
        }
    }

    /**
     * Each call to setValueForAuth caches the value immediately and queues one insert, including
     * one for this app's own authority. providerhit counts queued writes, not completed inserts.
     */
    public void setValueForKey(String key, String value){

            int providerhit = 0;
            int providermiss = 0;
            ArrayList<String> authorities = getDranoZoContentProviderAuthorities(new StringBuffer());
            for (String authority : authorities) {

                try {
                    log.debug("Trying to insert new shared preference ("+authority + ") " + key + "="+value);
                    setValueForAuth(authority,key,value);
                    providerhit++;
                } catch (Exception e) {
                    providermiss++;
                    continue;
                }
            }
        if(providerhit == 0)
            log.error("All content providers ("+providermiss+") failed to insert new shared preference " + key + "=" + value);
    }

    /**
     * Forces fresh provider reads and a new package scan on the next lookup; writes already queued
     * are still applied.
     */
    public void clearContentProviders()
    {
        _keyValueCache.clear();
        gcproviders = null;
    }


}
