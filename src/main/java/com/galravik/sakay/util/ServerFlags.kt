/*
 * Turns Firebase Remote Config entries into typed properties, each looked up by a private string
 * key. init loads in-app defaults from an XML resource, and fetchAndActivate pulls server values
 * and makes them live. Every getter queries the Remote Config singleton on each access and caches
 * nothing, so results change once an activation completes. Keys holding JSON are parsed through
 * Moshi adapters wrapped in nullSafe; a parse failure is logged and the property yields null, or
 * NONE for update status. Flags read before defaults or activation land get the library's static
 * fallbacks: false, 0 or an empty string.
 */
package com.galravik.sakay.util

import android.util.Log
import com.galravik.sakay.Geocoders
import com.galravik.sakay.MoshiAdapters
import com.galravik.sakay.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlin.math.pow

object ServerFlags {
    private const val logTag = "ServerFlags"

    private const val PAYMENT_METHODS = "paymentMethods"
    private const val TICKET_SOURCES = "ticketSources"
    private const val REGIONAL_AVAILABILITY = "regionalAvailability"

    private const val NEEDS_UPDATE = "needsUpdate"
    private const val REQUIRED_VERSION = "requiredVersion"
    private const val SURVEY_MONKEY = "surveyMonkey"
    private const val SM_VERSION = "survey_monkey_version"
    private const val SM_HASH = "survey_monkey_hash"
    private const val SM_PROMPT_TITLE = "survey_monkey_prompt_title"
    private const val SM_PROMPT_MESSAGE = "survey_monkey_prompt_message"

    private const val TRACKER_URL = "trackerUrl"
    private const val HALFWAY_URL = "halfwayUrl"
    private const val BUSSER = "busser"
    private const val IKOTMNL = "ikotMnl"

    private const val EXPLORER = "explorer"
    private const val SHOULD_READ_ROUTE_DESC = "shouldReadRouteDesc"
    private const val SHOULD_FETCH_TRICYCLES_BETA = "shouldFetchTricycles_beta"
    private const val SHOULD_FETCH_OWTO = "shouldFetchOwto"
    private const val IS_ADMOB_ENABLED = "isAdMobEnabled"

    private const val UPDATE_AVAILABLE = "update_available"
    private const val UPDATE_REQUIRED = "update_required"
    private const val UPDATE_MESSAGE = "update_message"

    private const val SHOULD_SHOW_EXHIBITS = "shouldShowExhibits"
    private const val LAST_UPDATED = "last_updated"
    private const val LAST_VERSION = "last_version"
    private const val DEBUG_THROTTLE_DURATION = 0L
    private const val PLACES_SEARCH_URL = "placeSearchUrl"
    private const val PLACE_SUGGEST_DEBOUNCE_TIMEOUT = "placeSuggestDebounceTimeout_ms"
    private const val PLACE_HISTORY_LIMIT = "placeHistoryLimit"
    private const val DRIVER_FEEDBACK = "driverFeedback"
    private const val IS_COVID = "isCovid"
    private const val IS_AUTH_ACTIVE = "isAuthActive"

    private const val prefFilename = "com.galravik.sakay_flags"

    private const val IS_APPCHECK_ENABLED = "isAppCheckEnabled"

    /**
     * setDefaultsAsync returns without waiting, so reads made immediately afterwards may still see
     * the static fallbacks rather than the XML defaults.
     */
    fun init() {
        FirebaseRemoteConfig
            .getInstance()
            .setDefaultsAsync(R.xml.remote_config_defaults)
    }

    /**
     * onCompleteSuccess runs only when the task succeeds; failure and cancellation are only
     * logged, so a caller waiting on the callback gets nothing in those cases. task.result reports
     * whether newly fetched values were activated, and the listeners run on the main thread.
     */
    fun fetchAndActivate(onCompleteSuccess: () -> Unit) {
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d(logTag,
                        "ServerFlags::fetchAndActivate fetch and activation success")
                    Log.d(logTag, "ServerFlags::fetchAndActivate ${task.result}")
                    onCompleteSuccess()
                } else {
                    Log.d(logTag,
                        "ServerFlags::fetchAndActivate fetch and activation failure " +
                                "Exception = ${task.exception?.toString() ?: "messageless"}")
                }
            }
            .addOnCanceledListener {
                Log.d(logTag,
                    "ServerFlags::fetchAndActivate canceled")
            }
            .addOnFailureListener {
                Log.e(logTag,
                    String.format("ServerFlags::fetchAndActivate failure %s",
                        it.message ?: "no message"))
            }
    }

    val shouldShowExhibits: Boolean
        get() =
            FirebaseRemoteConfig.getInstance().getBoolean(SHOULD_SHOW_EXHIBITS)

    val isAdMobEnabled: Boolean
        /**
         * Sets the JVM getter name to getIsAdMobEnabled instead of the default isAdMobEnabled,
         * which changes how Java callers reach it.
         */
        @JvmName("getIsAdMobEnabled")
        get() =
            FirebaseRemoteConfig.getInstance().getBoolean(IS_ADMOB_ENABLED)

    /**
     * Malformed JSON makes fromJson throw, which is caught so callers see null instead of a crash;
     * nullSafe also maps a JSON null to null.
     */
    val driverFeedback: DriverFeedbackModel?
        get() {
            val config = FirebaseRemoteConfig.getInstance()
                .getValue(DRIVER_FEEDBACK)
            return try {
                MoshiAdapters.driverFeedbackModel
                    .nullSafe()
                    .fromJson(config.asString())
            } catch (e: Exception) {
                Log.e(logTag,
                    String.format("ServerFlags::getDriverFeedback parsing error %s",
                        e.message ?: "no message"))
                null
            }
        }

    fun shouldFetchTricyclesBeBeta():Boolean =
        FirebaseRemoteConfig.getInstance().getBoolean(SHOULD_FETCH_TRICYCLES_BETA)

    /**
     * A remote version newer than the threshold gives REQUIRED when required is true and AVAILABLE
     * otherwise, with a null required counting as not required. Every other case, including a
     * parse failure, gives NONE with an empty message.
     */
    val updateStatus: Pair<UpdateLevel, String>
        get() {
            val config = FirebaseRemoteConfig.getInstance()
                .getValue(NEEDS_UPDATE)
            val status: NeedsUpdate? = try {
                MoshiAdapters.needsUpdate
                    .nullSafe()
                    .fromJson(config.asString())
            } catch (e: Exception) {
                Log.e(logTag,"ServerFlags::getUpdateStatus error parsing")
                null
            }
            status?.let {
                val message = it.message
                // The threshold is fixed in code. For example, a remote "4.4.0" gives 4,004,000,
                // which beats 4,003,009 for "4.3.9", while "4.3.9" itself is not greater and
                // yields NONE.
                if (getVersionValue(it.version) > getVersionValue("4.3.9")) {
                    if (it.required == true) {
                        return Pair(UpdateLevel.REQUIRED, message)
                    }
                    return Pair(UpdateLevel.AVAILABLE, message)
                }
            }
            return Pair(UpdateLevel.NONE,"")
        }

    // Weighs up to three dot-separated parts by powers of 1000; on a parse error the sum so far is kept
    private fun getVersionValue(versionString: String): Int {
        val parts = versionString.split(".")
        var value = 0
        try {
            // Place weights are 1,000,000, 1,000 and 1; a fourth part gets 1000^-1, which toInt
            // truncates to 0, so it adds nothing. A part of 1000 or more spills into the next
            // place, so "4.3.1000" scores the same as "4.4.0".
            parts.forEachIndexed { index: Int, part: String ->
                value += part.toInt() * (1000.0.pow(3 - index - 1).toInt())
            }
        } catch (e: NumberFormatException) {
            Log.e(logTag, "Number format exception for version $versionString")
        }
        return value
    }

    val requiredVersion: String
        get() {
            return FirebaseRemoteConfig.getInstance().getString(REQUIRED_VERSION)
        }

    val searchServer: String
        get() {
            val provider = FirebaseRemoteConfig.getInstance().getString(PLACES_SEARCH_URL)
            val regex = "^https?://.*".toRegex()
            return if (Geocoders.SERVERS.contains(provider) || provider.matches(regex)) {
                provider
            } else {
                "arcgis"
            }
        }

    val routeExplorerFlags: ExplorerFlags?
        get() {
            val config = FirebaseRemoteConfig.getInstance()
                .getValue(EXPLORER)
            return try {
                MoshiAdapters.explorerFlags
                    .nullSafe()
                    .fromJson(config.asString())
            } catch (e: Exception) {
                Log.e(logTag, "ServerFlags::getRouteExplorer")
                null
            }
        }

    /**
     * The value is parsed as a JSON array of strings; a parse error is logged and gives null,
     * which callers must handle alongside a real empty list.
     */
    val paymentMethods: List<String>?
        get() {
            return try {
                    MoshiAdapters.stringListAdapter
                            .nullSafe()
                            .fromJson(
                                    FirebaseRemoteConfig.getInstance().getValue(PAYMENT_METHODS).asString()
                            )
                    } catch (e: Exception) {
                        Log.e(logTag, e.toString())
                        null
                    }
        }

    /**
     * Uses the same string-list adapter and null-on-failure handling as paymentMethods.
     */
    val ticketSources: List<String>?
        get() {
            return try {
                MoshiAdapters.stringListAdapter
                        .nullSafe()
                        .fromJson(
                                FirebaseRemoteConfig.getInstance().getValue(TICKET_SOURCES).asString()
                        )
            } catch (e: Exception) {
                Log.e(logTag, e.toString())
                null
            }
        }

    /**
     * The raw string is logged before parsing so a bad payload can be seen; on exception control
     * falls through to the final return null.
     */
    val regionalAvailability: RegionalAvailability?
        get() {
            val availability = FirebaseRemoteConfig.getInstance().getString(REGIONAL_AVAILABILITY)
            try {
                Log.d(logTag, String.format("ServerFlags::getRegionalAvailability %s", availability))
                return MoshiAdapters.regionalAvailability.nullSafe().fromJson(availability)
            } catch (e: Exception) {
                Log.e(
                    logTag, String.format(
                        "ServerFlags::getRegionalAvailability parsing error %s", e.message
                            ?: "no message"
                    )
                )
            }
            return null
        }

    /**
     * Returns the stored number unchanged, so an unset key reads as 0.
     */
    val placeSuggestDebounce: Long
        get() {
            return FirebaseRemoteConfig.getInstance().getLong(
                PLACE_SUGGEST_DEBOUNCE_TIMEOUT
            )
        }
    /**
     * Zero, whether unset or set explicitly, becomes 10; negative values pass through unchanged.
     */
    val placeHistoryLimit: Long
        get() {
            val limit =
                FirebaseRemoteConfig.getInstance().getLong(PLACE_HISTORY_LIMIT)
            return if (limit == 0L) 10 else limit
        }

    /**
     * Parse failures are logged and give null, so callers must treat null as the survey being
     * unconfigured.
     */
    val surveyMonkeyFlags: SurveyMonkeyFlags?
        get() {
            val config = FirebaseRemoteConfig.getInstance().getValue(SURVEY_MONKEY)
            return try {
                MoshiAdapters.surveyMonkeyFlags
                    .nullSafe()
                    .fromJson(config.asString())
            } catch (e: Exception) {
                Log.e(logTag, "ServerFlags::getSurveryMonkeyFlags parsing error")
                null
            }
        }

    val halfwayUrl: String
        get() {
            return FirebaseRemoteConfig.getInstance().getString(HALFWAY_URL)
        }

    val trackerUrl: String
        get() {
            return FirebaseRemoteConfig.getInstance().getString(TRACKER_URL)
        }

    val shouldReadRouteDesc: Boolean
        get() = FirebaseRemoteConfig.getInstance().getBoolean(SHOULD_READ_ROUTE_DESC)

    /**
     * Reads through getString rather than getValue, but parsing and null-on-error handling are the
     * same as the other JSON flags.
     */
    val defaultBusserRequest:DefaultBusserRequests? get() {
        val busserDefaultRequestString = FirebaseRemoteConfig.getInstance().getString(BUSSER)
        return try {
             MoshiAdapters.defaultBusserRequestsAdapter
                .nullSafe()
                .fromJson(busserDefaultRequestString)
        } catch (e: Exception) {
            Log.e(logTag,"ServerFlags::getDefaultBusserRequest parsing error")
            null
        }
    }
    /**
     * JvmName makes Java callers use getIsCovid instead of isCovid; isAppCheckEnabled below keeps
     * the default getter name.
     */
    val isCovid: Boolean @JvmName("getIsCovid") get() = FirebaseRemoteConfig.getInstance().getBoolean(IS_COVID)
    val isAppCheckEnabled: Boolean get() = FirebaseRemoteConfig.getInstance().getBoolean(IS_APPCHECK_ENABLED)
    /**
     * A parse error is logged and yields null, the same as for the other JSON-backed flags.
     */
    val ikotMnlDeepLinkModel: IkotMnlDeepLinkModel? get() {
        val config: String = FirebaseRemoteConfig.getInstance().getString(IKOTMNL)
        return try {
            MoshiAdapters.ikotMnlAdapterModel.nullSafe().fromJson(config)
        } catch (e: Exception) {
            Log.e(logTag,"ServerFlags::getIkotMnlDeepLinkModel parsing error")
            null
        }
    }
    /**
     * Reads the boolean stored under the auth-active key, so it is false until that value is set
     * by the defaults or a fetch.
     */
    val authStatus: Boolean get() {
        return FirebaseRemoteConfig.getInstance().getBoolean(IS_AUTH_ACTIVE)
    }
}
