// Stand-in for SurveyMonkey's SDK (not served): starts the survey activity for result with the
// survey's hash and custom variables. The survey service is not rebuilt: the activity closes at
// once, as a survey left untaken.
package com.surveymonkey.surveymonkeyandroidsdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import org.json.JSONObject

class SurveyMonkey {
    fun startSMFeedbackActivityForResult(activity: Activity?, requestCode: Int, hash: String, params: JSONObject?) {
        activity?.startActivityForResult(
            Intent(activity, SMFeedbackActivity::class.java)
                .putExtra("hash", hash)
                .putExtra("params", params?.toString()),
            requestCode
        )
    }
}

class SMFeedbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}
