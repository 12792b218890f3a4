/*
 * Lists the app's navigation destinations as a closed set of singleton objects, so a `when` over
 * Screens can be checked for exhaustiveness and two references to one destination are the same
 * instance.
 */
package com.galravik.sakay.util

/**
 * Each subclass is a stateless object, so a destination can be compared by identity and adding one
 * means adding an object here.
 */
sealed class Screens {
    object ItineraryList : Screens()

    object LegWalkThrough : Screens()

    object Search : Screens()
    object SetHomeWork : Screens()
    object MapSelect : Screens()
    object About : Screens()
    object PrivacyPolicy : Screens()
    object TermsOfService : Screens()
    object Halfway : Screens()
    object Tracker : Screens()
    object Dora : Screens()
    object SavedPlans : Screens()
    object RouteSuggestion : Screens()
    object Tickets : Screens()
    object TicketRouteDetails : Screens()
    object TicketDetails : Screens()
    object TicketPaymentConfirmation : Screens()
    object TicketPaymentSuccess : Screens()
    object BuyTickets : Screens()
    object StopsList : Screens()
    object StopView : Screens()
    object Profile : Screens()
    object DriverFeedback : Screens()
    object SavedExhibits : Screens()

    object EmailManagement : Screens()
    object PasswordSignUp : Screens()
}
