/*
 * Builds one Moshi instance and keeps ready-made JSON adapters for the server flag models and for
 * string lists, so callers can parse flag text without building their own. With
 * KotlinJsonAdapterFactory, parsing goes through each model's constructor. A missing non-null
 * parameter such as NeedsUpdate.version makes fromJson throw, while a missing nullable one becomes
 * null.
 */
package com.galravik.sakay

import com.galravik.sakay.util.DefaultBusserRequests
import com.galravik.sakay.util.DriverFeedbackModel
import com.galravik.sakay.util.ExplorerFlags
import com.galravik.sakay.util.IkotMnlDeepLinkModel
import com.galravik.sakay.util.NeedsUpdate
import com.galravik.sakay.util.RegionalAvailability
import com.galravik.sakay.util.SurveyMonkeyFlags
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

object MoshiAdapters {
    private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    val driverFeedbackModel: JsonAdapter<DriverFeedbackModel> = moshi.adapter(DriverFeedbackModel::class.java)
    val needsUpdate: JsonAdapter<NeedsUpdate> = moshi.adapter(NeedsUpdate::class.java)
    val explorerFlags: JsonAdapter<ExplorerFlags> = moshi.adapter(ExplorerFlags::class.java)
    /**
     * The element type is given through Types.newParameterizedType because a class literal for
     * List carries no type argument.
     */
    val stringListAdapter: JsonAdapter<List<String>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java))
    val regionalAvailability: JsonAdapter<RegionalAvailability> = moshi.adapter(RegionalAvailability::class.java)
    val surveyMonkeyFlags: JsonAdapter<SurveyMonkeyFlags> = moshi.adapter(SurveyMonkeyFlags::class.java)
    val defaultBusserRequestsAdapter: JsonAdapter<DefaultBusserRequests> =
        moshi.adapter(DefaultBusserRequests::class.java)
    val ikotMnlAdapterModel: JsonAdapter<IkotMnlDeepLinkModel> = moshi.adapter(IkotMnlDeepLinkModel::class.java)
}
