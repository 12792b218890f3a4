/*
 * Holds fixed app values; the store intent is built anew on every read.
 */
package com.galravik.sakay.util

import android.content.Intent
import android.net.Uri

object SakayConstants {
    /**
     * Opens the app's page in the store.
     */
    val playStoreUriIntent: Intent
        get() = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galravik.sakay"))
}
