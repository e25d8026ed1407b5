/*
 * Single-method callback with no arguments or result, invoked through onCall.
 */
package de.ixbenia.utils;

public interface Callback {
    void onCall();
}
