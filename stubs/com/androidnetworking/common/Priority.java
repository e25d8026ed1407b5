// Stand-in for the Fast Android Networking library's request priority (com.androidnetworking):
// only the value IxbeNia passes. OkHttp's dispatcher has no priorities, so it is only kept.
package com.androidnetworking.common;

public enum Priority {
    /**
     * The library also has LOW, HIGH and IMMEDIATE.
     */
    MEDIUM
}
