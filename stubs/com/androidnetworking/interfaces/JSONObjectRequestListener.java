// Stand-in for the Fast Android Networking library's JSONObjectRequestListener (com.androidnetworking):
// the callback IxbeNia implements; called on the main thread. Own code.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import org.json.JSONObject;

public interface JSONObjectRequestListener {

    void onResponse(JSONObject response);

    void onError(ANError anError);
}
