/*
 * Reports a URL lookup's result: the URL, or a numbered error.
 */
package com.landaza.generic.interfaces;

public interface GetUrlCallback {
    void onUrlFound(String url);

    void onError(String message, int errorNumber);
}
