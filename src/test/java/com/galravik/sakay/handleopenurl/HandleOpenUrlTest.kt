/*
 * Checks the plug-in's bridge replies: init answers the launch URL, later intents reach init's
 * kept callback, and unknown actions fail.
 */
package com.galravik.sakay.handleopenurl

import com.galravik.sakay.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Bridge messages read "<length> <S|F><status> <keep callback> <callback id> <payload>"; status 1 is
 * OK, a payload "s…" a string and "N" null.
 */
class HandleOpenUrlTest : AppTest() {
    @Test
    fun initAnswersTheLaunchUrlAndLaterIntentsReachItsKeptCallback() {
        val page = CordovaPage("sakay://plan?to=Makati")
        page.newIntent("sakay://plan?to=Cubao")
        // An intent before init queues nothing for the page.
        assertEquals("", page.poll() ?: "")
        // Init answers the launch URL, not the intent that came before it; the length 31 counts
        // everything after the first space.
        assertEquals("31 S11 cb1 ssakay://plan?to=Makati", page.exec("init", "cb1"))
        page.newIntent("sakay://plan?to=Quiapo")
        assertEquals("31 S11 cb1 ssakay://plan?to=Quiapo", page.poll())
        page.newIntent("sakay://plan?to=Cubao")
        // Cubao is one letter shorter than Quiapo, so the length is 30.
        assertEquals("30 S11 cb1 ssakay://plan?to=Cubao", page.poll())

        // With no launch URL the payload is N.
        assertEquals("9 S11 cb2 N", CordovaPage(null).exec("init", "cb2"))
        // execute answers false: Cordova tells the page the action is invalid (status 7).
        assertEquals("23 F07 cb3 sInvalid action", page.exec("open", "cb3"))
    }
}
