/*
 * Runs each lookup synchronously. AsyncTask work runs inline, and the main looper is drained after
 * each request, so every callback prints before the next key starts.
 */
package com.landaza.generic;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.DnsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// The app's part: asks DnsManager for each key of -Dkeys=a,b,c and prints what comes back
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        // Runs AsyncTask background work on the calling thread, so the lookup completes inside
        // findUrlFromDns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Without the property, only DnsManager.SERVER_API_URL is looked up.
        for (final String key : System.getProperty("keys", DnsManager.SERVER_API_URL).split(",")) {
            DnsManager.getInstance().findUrlFromDns(RuntimeEnvironment.getApplication(), key, new GetUrlCallback() {
                @Override
                public void onUrlFound(String url) {
                    System.out.println(key + ": " + url);
                }

                @Override
                public void onError(String message, int errorNumber) {
                    System.out.println(key + ": error " + errorNumber + ": " + message);
                }
            });
            // Runs the callbacks posted to the main looper before the loop moves on.
            shadowOf(getMainLooper()).idle();
        }
    }
}
