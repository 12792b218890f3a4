/*
 * Remembers in a private preferences file whether the user dismissed the survey prompt, and
 * supplies the survey's custom variables.
 */
package com.galravik.sakay

import android.content.Context
import org.json.JSONObject

object SurveyMonkeySettings {
    private const val prefFilename = "com.galravik.sakay_survey"
    private const val DISMISSED_SURVEY = "dismissedSurvey"

    /**
     * A missing key reads as not dismissed, so a new install shows the prompt.
     */
    fun shouldShowDialog(context: Context): Boolean = !preferences(context).getBoolean(DISMISSED_SURVEY, false)

    fun dismissedSurvey(context: Context) {
        // apply writes to disk in the background, but later reads in this process see true at
        // once.
        preferences(context).edit().putBoolean(DISMISSED_SURVEY, true).apply()
    }

    /**
     * The custom variables handed to the survey.
     */
    val params: JSONObject
        get() = JSONObject()

    private fun preferences(context: Context) = context.getSharedPreferences(prefFilename, Context.MODE_PRIVATE)
}
