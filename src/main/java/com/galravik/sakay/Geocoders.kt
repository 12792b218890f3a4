/*
 * Lists the place search servers the app can choose between by name.
 */
package com.galravik.sakay

object Geocoders {
    /**
     * The place search servers the app knows by name; "arcgis" is the fallback.
     */
    val SERVERS = listOf("arcgis", "google")
}
