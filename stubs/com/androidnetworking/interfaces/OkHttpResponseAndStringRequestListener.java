// Stand-in for the Fast Android Networking library's OkHttpResponseAndStringRequestListener (com.androidnetworking):
// the callback IxbeNia implements; called on the main thread. Own code.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import okhttp3.Response;

public interface OkHttpResponseAndStringRequestListener {

    void onResponse(Response okHttpResponse, String response);

    void onError(ANError anError);
}
