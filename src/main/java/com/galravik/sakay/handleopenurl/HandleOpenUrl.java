/*
 * Hands the page the URL that opened the app. The launch URL is read at start-up and sent when the
 * page calls "init", and that call's callback is then kept so URLs from later intents are pushed
 * through it.
 */
package com.galravik.sakay.handleopenurl;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class HandleOpenUrl extends CordovaPlugin {
    private CallbackContext mCallback;
    private String mUrl;

    @Override
    public void initialize(final CordovaInterface cordova, CordovaWebView webView) {
        // Null when the app was started without data, in which case "init" sends a null result.
        mUrl = cordova.getActivity().getIntent().getDataString();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // mUrl is not updated here, so a repeated "init" still reports the launch URL.
        String url = intent.getDataString();
        // No callback until the page has called "init"
        if (mCallback == null) {
            return;
        }
        // The callback is kept, so each later URL reaches the page.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, url);
        pluginResult.setKeepCallback(true);
        mCallback.sendPluginResult(pluginResult);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
        throws JSONException {
        boolean result;

        if (action.equals("init")) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, mUrl);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
            // Each "init" replaces the stored callback, so only the latest caller gets later URLs.
            mCallback = callbackContext;
            result = true;
        } else {
            // Returning false makes Cordova report any other action as invalid.
            result = false;
        }

        return result;
    }
}
