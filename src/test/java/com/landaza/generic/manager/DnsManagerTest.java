/*
 * Tests DnsManager against a local dnsmasq on port 5353, started once for the class. Each test
 * resets DnsManager's singleton and static cache by reflection. find runs one lookup synchronously
 * and collects the callback results as strings. Cases cover a first answer that later gives way to
 * the DNS value, keys found only in DNS, missing and empty keys, and the offline error.
 */
package com.landaza.generic.manager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.landaza.generic.interfaces.GetUrlCallback;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// Asks dnsmasq, run with stubs/dnsmasq.conf, for the TXT records of dns-config.example
@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {
    /**
     * The expected error for a missing key: code -2, then the message, as find formats errors.
     */
    private static final String MISSING = "-2 No URL for \"%s\" in the DNS records of dns-config.example.";
    private static Process dnsmasq;
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startDnsmasq() throws Exception {
        // Set before dnsmasq starts; the address matches the port polled below.
        System.setProperty("dns.server", "127.0.0.1:5353");
        // -k keeps dnsmasq in the foreground, so destroy stops the process itself.
        dnsmasq = new ProcessBuilder("dnsmasq", "-k", "-C", "stubs/dnsmasq.conf").inheritIO().start();
        // Retries the connect every 100 ms; the 51st failure (tries == 50) rethrows and fails
        // class setup.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", 5353)) {
                return;
            } catch (Exception e) {
                if (tries == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopDnsmasq() throws InterruptedException {
        dnsmasq.destroy();
        dnsmasq.waitFor();
    }

    @Before
    public void startWithDefaults() throws Exception {
        // Clearing the singleton makes getInstance build a fresh DnsManager.
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // An empty cache stops values from an earlier test answering this one.
        Field cache = DnsManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, new HashMap<String, String>());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Errors appear as their number, a space, then the message.
     */
    private List<String> find(String key) {
        final List<String> answers = new ArrayList<>();
        DnsManager.getInstance().findUrlFromDns(context, key, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                answers.add(url);
            }

            @Override
            public void onError(String message, int errorNumber) {
                answers.add(errorNumber + " " + message);
            }
        });
        // Without this, callbacks posted to the main looper would not have run yet.
        shadowOf(getMainLooper()).idle();
        return answers;
    }

    @Test
    public void defaultKeyIsAnsweredAtOnceThenTakesTheDnsValue() {
        assertEquals(Arrays.asList("https://www.customer.example/gestion/api/v1"), find(DnsManager.SERVER_API_URL));
        assertEquals(Arrays.asList("https://api.dns.example/v2"), find(DnsManager.SERVER_API_URL));
    }

    @Test
    public void keyOnlyInDnsIsFoundAfterTheLookup() {
        assertEquals(Arrays.asList("https://support.dns.example/"), find("supportUrl"));
    }

    @Test
    public void keyInNeitherIsMissingWhileOnline() {
        assertEquals(Arrays.asList(String.format(MISSING, "nope")), find("nope"));
    }

    @Test
    public void keyPublishedEmptyIsMissingEvenOnceDnsValuesAreCached() {
        // Caches the DNS values first, so the empty key is checked against cached data.
        find(DnsManager.SERVER_API_URL);
        assertEquals(Arrays.asList(String.format(MISSING, "emptyUrl")), find("emptyUrl"));
    }

    @Test
    public void missingKeyWhileOfflineSaysNoInternet() {
        // With no active network info, NetworkUtils.isConnected returns false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(Arrays.asList("-1 No internet connection. Check your network and try again."), find("nope"));
    }
}
