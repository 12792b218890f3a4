/*
 * Provides side effects, transactions the store runs like mutations that are never passed to
 * render as prev. Each builds its result by applying a mutation or copying state directly. They
 * clear a trip end, switch screen, log analytics events, stamp access to a saved place or a
 * search, and open the itinerary list once both trip ends hold a place.
 */
package com.galravik.sakay.core.sideeffects

import android.util.Log
import com.galravik.sakay.core.AppData
import com.galravik.sakay.core.DefaultDatabase
import com.galravik.sakay.core.Mutations
import com.galravik.sakay.core.Transaction
import com.galravik.sakay.models.geo.Place
import com.galravik.sakay.models.geo.PlaceWrapper
import com.galravik.sakay.models.geo.PlaceWrapperProps
import com.galravik.sakay.models.geo.PlaceWrapperRef
import com.galravik.sakay.models.geo.PlaceWrapperType
import com.galravik.sakay.util.Screens
import java.util.Date

/**
 * Requests on the user's saved places and search history.
 */
sealed class FirebaseRequest {
    data class UpdateSavedPlaceLastAccess(val type: PlaceWrapperType) : FirebaseRequest()
    /**
     * History access is recorded as position in previousSearches, not as a time stamp.
     */
    data class UpdateHistoryLastAccess(val place: Place) : FirebaseRequest()
}

sealed class SideEffects : Transaction {
    object ClearOrigin : SideEffects() {
        override fun apply(db: DefaultDatabase<AppData>) = clear(db, PlaceWrapperType.ORIGIN)
    }

    object ClearDestination : SideEffects() {
        override fun apply(db: DefaultDatabase<AppData>) = clear(db, PlaceWrapperType.DESTINATION)
    }

    data class ChangeScreen(val screen: Screens) : SideEffects() {
        override fun apply(db: DefaultDatabase<AppData>) = db.copy(data = db.data.copy(screen = screen))
    }

    /**
     * Analytics events go to the log; no analytics service is in this code.
     */
    data class OnSimpleEvent(val name: String) : SideEffects() {
        /**
         * also returns db unchanged after logging.
         */
        override fun apply(db: DefaultDatabase<AppData>) = db.also { Log.i(logTag, name) }
    }

    data class OnEvent(val name: String, val attachments: Map<String, Any>) : SideEffects() {
        /**
         * The attachments are printed with the map's toString, for example "Tap {source=home}".
         */
        override fun apply(db: DefaultDatabase<AppData>) = db.also { Log.i(logTag, "$name $attachments") }
    }

    data class RequestFromFirebase(val request: FirebaseRequest) : SideEffects() {
        override fun apply(db: DefaultDatabase<AppData>) = when (request) {
            is FirebaseRequest.UpdateSavedPlaceLastAccess -> {
                val ref = PlaceWrapperRef(request.type)
                // Stamps now on the saved place's wrapper; the cast throws if entityDB has no
                // wrapper for the type.
                val wrapper = (db.entityDB[ref] as PlaceWrapper).copy(lastAccess = Date())
                db.copy(entityDB = db.entityDB + (ref to wrapper))
            }
            is FirebaseRequest.UpdateHistoryLastAccess -> {
                val ref = request.place.reference()
                // Moves the place to the front. With [s1, s2, s3], accessing s2 gives [s2, s1,
                // s3]; a place not yet listed is put in front and the list grows by one. List
                // minus an element removes only its first occurrence.
                db.copy(data = db.data.copy(previousSearches = listOf(ref) + (db.data.previousSearches - ref)))
            }
        }
    }

    /**
     * Opens the itinerary list when both ends of the trip hold a place.
     */
    object AttemptPlan : SideEffects() {
        override fun apply(db: DefaultDatabase<AppData>) =
            if (listOf(PlaceWrapperType.ORIGIN, PlaceWrapperType.DESTINATION)
                    .all { (db.entityDB[PlaceWrapperRef(it)] as PlaceWrapper).placeRef != null }) {
                // Applied directly to db rather than dispatched, so no extra render round runs.
                ChangeScreen(Screens.ItineraryList).apply(db)
            } else {
                // With either end empty, the state and the screen stay as they are.
                db
            }
    }

    /**
     * Clears both the chosen place and the search text of one trip end through the same mutation
     * the views use.
     */
    protected fun clear(db: DefaultDatabase<AppData>, type: PlaceWrapperType) =
        Mutations.UpdatePlaceWrapperProps(
            PlaceWrapperRef(type),
            listOf(PlaceWrapperProps.PropPlace(null), PlaceWrapperProps.PropSearchQuery(""))
        ).apply(db)

    private companion object {
        // Tests read the analytics events under this tag.
        const val logTag = "SideEffects"
    }
}
