/*
 * Builds a Cordova page around the app's activity so the HandleOpenUrl plug-in can be driven over
 * the same bridge that cordova.js uses. CordovaPage starts the activity with an optional view
 * intent, loads the plug-in on start, then opens the bridge and keeps its secret, which every exec
 * and poll must pass. Replies come back in the bridge's message format as strings. The example
 * starts with a launch URL, calls init, then sends a new intent and polls to print what the page
 * would receive.
 */
package com.galravik.sakay.handleopenurl

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.galravik.sakay.AppTest
import com.galravik.sakay.MainActivity
import org.apache.cordova.CordovaBridge
import org.apache.cordova.CordovaInterfaceImpl
import org.apache.cordova.CordovaPreferences
import org.apache.cordova.CordovaWebViewImpl
import org.apache.cordova.PluginEntry
import org.apache.cordova.engine.SystemWebViewEngine
import org.junit.Test
import org.robolectric.Robolectric

/**
 * Cordova's Android framework on the app's activity, started with launchUrl, with the plug-in
 * registered as config.xml declares it (feature "HandleOpenUrl", loaded on start). exec and poll
 * do what the page's cordova.js does over the bridge and answer the messages the page receives.
 */
class CordovaPage(launchUrl: String?) {
    /**
     * Subclassed only to expose the engine's protected bridge.
     */
    private class Engine(context: Context, preferences: CordovaPreferences) : SystemWebViewEngine(context, preferences) {
        val pageBridge: CordovaBridge get() = bridge
    }

    /**
     * The launch URL becomes the intent's data, or no data when it is null; setup runs the
     * activity through to resumed.
     */
    private val activity = Robolectric.buildActivity(
        MainActivity::class.java, Intent(Intent.ACTION_VIEW, launchUrl?.let(Uri::parse))
    ).setup().get()
    private val engine = Engine(activity, CordovaPreferences())
    private val webView = CordovaWebViewImpl(engine)
    private val secret: Int

    init {
        val cordova = CordovaInterfaceImpl(activity)
        // The final true loads the plug-in when the web view starts, so it exists before any exec.
        webView.init(cordova, listOf(PluginEntry("HandleOpenUrl", HandleOpenUrl::class.java.name, true)), CordovaPreferences())
        // Runs after init because it needs the web view's plugin manager.
        cordova.onCordovaInit(webView.pluginManager)
        // cordova.js opens the bridge in polling mode (0) and gets its secret.
        secret = engine.pageBridge.promptOnJsPrompt("https://localhost/index.html", "", "gap_init:0").toInt()
    }

    /**
     * Returns the messages queued for the page after the call, which the tests read as the
     * plug-in's reply.
     */
    fun exec(action: String, callbackId: String): String =
        engine.pageBridge.jsExec(secret, "HandleOpenUrl", action, callbackId, "[]")

    /**
     * Fetches queued messages; the test allows null or empty when none are waiting.
     */
    fun poll(): String? = engine.pageBridge.jsRetrieveJsMessages(secret, false)

    /**
     * As Cordova's activity hands on a new intent.
     */
    fun newIntent(url: String) = webView.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/**
 * Runs the plug-in in its host: mvn test -Dtest=HandleOpenUrlExample (not part of the test run).
 */
class HandleOpenUrlExample : AppTest() {
    @Test
    fun run() {
        val page = CordovaPage("sakay://plan?to=Makati")
        println("page <- init: ${page.exec("init", "HandleOpenUrl1")}")
        // Sent after init, so the plug-in answers through the callback that init kept.
        page.newIntent("sakay://plan?to=Quiapo")
        println("page <- new intent: ${page.poll()}")
    }
}
