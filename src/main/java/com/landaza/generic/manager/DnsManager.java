/*
 * Resolves named service URLs from DNS TXT records and keeps one shared key-to-URL map, seeded
 * with built-in defaults. A caller asks for a key through findUrlFromDns. A cached non-empty value
 * is handed back at once. A background task still queries the TXT records, splits each one into a
 * key and a value, and passes the map back on the main thread, where it is merged into the cache.
 * The callback gets the refreshed URL only if the cache had none, or gets an error code when the
 * key is missing or empty.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Record;
import org.xbill.DNS.TextParseException;

public class DnsManager {
    public static final String MY_ACCOUNT_URL = "myAccountUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String SERVER_URL = "serverUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    /**
     * Extra lookup attempts after the first, so at most eleven queries run when every attempt
     * returns nothing.
     */
    private static final int retryCount = 10;
    /**
     * Shared by all callers. It gets the defaults on the first getInstance call and is merged with
     * each refresh that contains the requested key, so newer values overwrite older ones.
     */
    private static Map<String, String> cache = new HashMap<>();
    private static DnsManager instance;

    private DnsManager() {
    }

    /**
     * The defaults are seeded only here, once, when the single instance is created.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {
        // Fixed before the refresh starts. True means the caller already got a cached URL, so the
        // refresh only updates the cache and stays silent, and the callback fires at most once per
        // request.
        final Boolean finalCompletionCalled;
        if (!TextUtils.isEmpty(cache.get(urlKey))) {
            finalCompletionCalled = true;
            callback.onUrlFound(cache.get(urlKey));
        } else {
            finalCompletionCalled = false;
        }

        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> dnsValues) {
                // A key that is present but has an empty value, as from a record with no pipe,
                // takes the same error path as a missing key.
                if (dnsValues.containsKey(urlKey) && !TextUtils.isEmpty(dnsValues.get(urlKey))) {
                    // Merges the whole refreshed map, not just urlKey, so other keys in the
                    // response also replace cached entries.
                    DnsManager.updateCache(dnsValues);
                    if (!finalCompletionCalled) {
                        callback.onUrlFound(dnsValues.get(urlKey));
                    }

                } else {
                    String errorMessage;
                    int errorNumber;

                    if (!finalCompletionCalled) {
                        // Error -1 means no connection; -2 means connected, but the record set
                        // lacks a usable value for the key.
                        if (NetworkUtils.isConnected(context)) {
                            errorMessage = context.getString(R.string.dns_missing_url, urlKey, "dns-config.example");
                            errorNumber = -2;
                        } else {
                            errorMessage = context.getString(R.string.networking_noInternet_message);
                            errorNumber = -1;
                        }
                        callback.onError(errorMessage, errorNumber);
                    }
                }
            }

        };


        // Runs even when the cache already answered, so the cached value is refreshed for later
        // calls.
        new DnsSpotifyAsyncTask(refreshDnsCallback).execute(new Pair<Context, String>(context, "dns-config.example"));
    }

    /**
     * Builds a fallback URL for each of the seven public keys and merges them through updateCache.
     */
    private static void addDefaultUrlsToCache() {
        Map<String, String> defaultDns = new HashMap<>();
        if (!TextUtils.isEmpty("https://www.customer.example/login_site.php#creation?webViewMode=1") ){
            defaultDns.put(DnsManager.ACCOUNT_CREATION_URL, "https://www.customer.example/login_site.php#creation?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.customer.example/gestion/api/v1") ){
            defaultDns.put(DnsManager.SERVER_API_URL, "https://www.customer.example/gestion/api/v1");
        }
        if (!TextUtils.isEmpty("https://www.customer.example/") ){
            defaultDns.put(DnsManager.SERVER_URL, "https://www.customer.example/");
        }
        if (!TextUtils.isEmpty("https://www.customer.example/gestion/api/v1.1") ){
            defaultDns.put(DnsManager.SERVER_API_URL_ANONYMOUS, "https://www.customer.example/gestion/api/v1.1");
        }
        if (!TextUtils.isEmpty("https://www.customer.example/oublie_login.php?webViewMode=1") ){
            defaultDns.put(DnsManager.FORGET_PASSWORD_URL, "https://www.customer.example/oublie_login.php?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.customer.example/meyclub_autoconnect.php") ){
            defaultDns.put(DnsManager.MEY_CLUB_URL, "https://www.customer.example/meyclub_autoconnect.php");
        }
        if (!TextUtils.isEmpty("https://www.customer.example/page.php?id=-200") ){
            defaultDns.put(DnsManager.MY_ACCOUNT_URL, "https://www.customer.example/page.php?id=-200");
        }




        updateCache(defaultDns);
    }

    /**
     * putAll overwrites keys already cached with the incoming values and leaves all other keys as
     * they were.
     */
    private static void updateCache(Map<String, String> cache) {
        DnsManager.cache.putAll(cache);
    }

    /**
     * doInBackground runs on a worker thread, and onPostExecute hands the map to the callback on
     * the main thread.
     */
    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {
        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            mRefreshDnsCallback = refreshDnsCallback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... params) {
            String prefix = params[0].second;
            // A null host yields an empty map, which the callback then treats as a missing key.
            if (prefix == null) {
                return new HashMap<>();
            }

            List<String> lookup = lookupForTXT(params[0].first, prefix, retryCount);
            if (lookup == null) {
                return new HashMap<>();
            } else {
                Map<String, String> dnsMap = new HashMap<>();
                // Each TXT record is expected as "key|value"
                for (String entry : lookup) {
                    // For example, the record text "\"serverUrl|v1\"" loses its quotes and splits
                    // into serverUrl and v1. Any fields after the second are dropped.
                    String[] arrSplit = entry.replace("\"", "").split("\\|");
                    // A record of just "|" splits into an empty array, because trailing empty
                    // strings are removed, so it is logged and skipped.
                    if (arrSplit.length < 1) {
                        Log.e("DNS", "Incorrect record format : " + entry);
                    } else if (arrSplit.length < 2) {
                        // A record without a pipe maps its whole text to an empty value.
                        dnsMap.put(arrSplit[0], "");
                    } else {
                        dnsMap.put(arrSplit[0], arrSplit[1]);
                    }
                }
                return dnsMap;
            }
        }

        @Override
        protected void onPostExecute(Map<String, String> dnsMap) {
            super.onPostExecute(dnsMap);
            // Never null here, since every failure path in doInBackground returns an empty map.
            mRefreshDnsCallback.onRefreshFinished(dnsMap);

        }

        /**
         * Calls itself once per retry with remainingRetry one lower. It returns null only for a
         * host of three characters or fewer, and an empty list when all attempts find nothing.
         */
        private List<String> lookupForTXT(Context context, String prefix, int remainingRetry) {
            Log.i("DNS", "performLookup for " + prefix);

            if (prefix.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            List<String> returnList = new ArrayList<>();
            // A new cache is made for each attempt, so a retry starts with no stored answers from
            // the attempt before it.
            final org.xbill.DNS.Cache cache = new org.xbill.DNS.Cache();


            try {

                final org.xbill.DNS.Lookup lookup = new org.xbill.DNS.Lookup(prefix, org.xbill.DNS.Type.TXT);

                final org.xbill.DNS.SimpleResolver resolver = new org.xbill.DNS.SimpleResolver();
                // Queries go over TCP instead of UDP.
                resolver.setTCP(true);
                lookup.setCache(cache);

                lookup.setResolver(resolver);
                LookupExtKt.prepare(lookup, context);
                final Record[] result = lookup.run();

                if (result != null) {
                    Log.i("DNS", "Number of records found: " + result.length);
                    for (final Record r : result) {
                        Log.i("DNS", r.rdataToString());
                        returnList.add(r.rdataToString());
                    }
                }

            } catch (TextParseException tpe) {
                // Lookup failures are only logged. The attempt then counts as empty and falls
                // through to the retry check.
                Log.i("DNS", "TextParseException: " + tpe.toString());
            } catch (UnknownHostException uhe) {
                Log.i("DNS", "Resolver not found: " + uhe.toString());
            } catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }
            cache.clearCache();
            // Retry until a record is found or retries run out
            if (returnList.isEmpty() && remainingRetry > 0) {
                // With retryCount at 10, a name that never returns records gives one first try
                // plus ten retries, and then an empty list.
                return lookupForTXT(context, prefix, remainingRetry - 1);
            }

            return returnList;

        }
    }
}
