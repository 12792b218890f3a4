/*
 * Starts app-wide services once per process. It keeps the application context in a static field,
 * initialises Firebase, then sets up and fetches the server flags.
 */
package com.galravik.sakay.util

import android.app.Application
import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp

class SakayApplication : Application() {
    companion object {
        /**
         * The application's context, set when the app starts.
         */
        lateinit var applicationContext: Context
    }

    override fun onCreate() {
        super.onCreate()
        // Set first, so code run by the calls below can already read it.
        Companion.applicationContext = this
        // The options come from the string resources google_app_id, google_api_key and project_id.
        FirebaseApp.initializeApp(this)
        ServerFlags.init()
        ServerFlags.fetchAndActivate {
            // The callback only logs; nothing else waits on it here.
            Log.d("SakayApplication", "Server flags fetched and activated")
        }
    }
}
