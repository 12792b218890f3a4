package com.galravik.sakay

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeScreenTest : AppTest() {
    @Test
    fun appStartsWithTheHomeScreen() {
        val activity = startApp()
        val home = activity.supportFragmentManager.findFragmentById(R.id.container)
        assertTrue(home is HomeFragment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.searchButton).visibility)
    }
}
