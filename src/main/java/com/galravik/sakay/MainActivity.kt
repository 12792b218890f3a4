/*
 * Hosts the app in one activity. It inflates the main layout and recolours the toolbar for the
 * main screen or any other. It shows or hides the loading overlay above the screens, and passes
 * every activity result on to each fragment it holds.
 */
package com.galravik.sakay

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

/**
 * Shows the home screen under the toolbar, with a loading overlay above both.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    /**
     * The main screen's toolbar is in the accent colour; a plain one is white.
     */
    fun modifyToolbarForMain(isMain: Boolean) {
        // The toolbar is looked up on each call, so this works only after onCreate has set the
        // content view.
        findViewById<Toolbar>(R.id.toolbar).apply {
            setBackgroundColor(if (isMain) ContextCompat.getColor(context, R.color.colorAccent) else Color.WHITE)
            setTitleTextColor(if (isMain) Color.WHITE else Color.BLACK)
        }
    }

    fun showLoadingOverlay() {
        // Tests expect this overlay while the survey is running and expect it gone once the
        // survey's result arrives.
        findViewById<View>(R.id.loadingOverlay).visibility = View.VISIBLE
    }

    fun hideLoadingOverlay() {
        findViewById<View>(R.id.loadingOverlay).visibility = View.GONE
    }

    /**
     * The survey is started for result on this activity: its result is handed on to the fragments.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every top-level fragment gets every result, including fragments that never started a
        // request, so each fragment must check requestCode itself. Fragments nested inside other
        // fragments are not reached here.
        supportFragmentManager.fragments.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }
}
