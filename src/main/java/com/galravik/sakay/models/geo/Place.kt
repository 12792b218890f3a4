/*
 * Models places and the four place wrapper slots. Places are keyed by PlaceRef and wrappers by
 * their type, and props edit a wrapper.
 */
package com.galravik.sakay.models.geo

import com.galravik.sakay.core.Ref
import java.util.Date

data class PlaceRef(val id: String) : Ref

data class Place(val id: String, val primary: String) {
    /**
     * A place is keyed by id only, so two Places with the same id share one entry.
     */
    fun reference() = PlaceRef(id)
}

enum class PlaceWrapperType { ORIGIN, DESTINATION, HOME, WORK }

/**
 * One ref per type, so each type has exactly one wrapper in entityDB.
 */
data class PlaceWrapperRef(val type: PlaceWrapperType) : Ref

/**
 * A trip's end or a saved place: the place chosen for it and the text searched. The entity
 * database holds placeRef; denormalize fills in place.
 */
data class PlaceWrapper(
    val placeRef: PlaceRef? = null,
    val searchQuery: String = "",
    val lastAccess: Date? = null,
    val place: Place? = null
)

/**
 * UpdatePlaceWrapperProps applies these in order; PropPlace(null) clears the chosen place.
 */
sealed class PlaceWrapperProps {
    data class PropPlace(val ref: PlaceRef?) : PlaceWrapperProps()
    data class PropSearchQuery(val text: String) : PlaceWrapperProps()
}
