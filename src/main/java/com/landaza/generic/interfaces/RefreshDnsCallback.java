/*
 * Hands back the key-to-value map collected when a DNS refresh finishes.
 */
package com.landaza.generic.interfaces;

import java.util.Map;

public interface RefreshDnsCallback {
    void onRefreshFinished(Map<String, String> dnsValues);
}
