// Stand-in for the Fast Android Networking library's JSONArrayRequestListener (com.androidnetworking):
// the callback IxbeNia implements; called on the main thread. Own code.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import org.json.JSONArray;

public interface JSONArrayRequestListener {

    void onResponse(JSONArray response);

    void onError(ANError anError);
}
