// Stand-in for the Fast Android Networking library's OkHttpResponseListener (com.androidnetworking):
// the callback IxbeNia implements; called on the main thread. Own code.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import okhttp3.Response;

public interface OkHttpResponseListener {

    void onResponse(Response okHttpResponse);

    void onError(ANError anError);
}
