/*
 * Renders the home screen: a row of shortcut chips for the saved home and work places and up to
 * five previous searches, plus a Play Services check, an optional native ad, an update banner and
 * survey cards. The store is subscribed in onResume and unsubscribed in onPause, so query and
 * render only run while the fragment is resumed. query resolves normalized refs into
 * HomeFragmentProps, and render rebuilds the chip row from them. Taps on the search button or a
 * chip send a list of mutations and side effects to the store in one transact call, and banner
 * taps dispatch logging events. onStart resets banner visibility and alpha each time the screen
 * becomes visible, and onActivityResult finishes the survey flow started from the survey button.
 */
package com.galravik.sakay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.galravik.sakay.core.AppData
import com.galravik.sakay.core.DefaultDatabase
import com.galravik.sakay.core.Mutation
import com.galravik.sakay.core.Mutations
import com.galravik.sakay.core.StoreSubscriber
import com.galravik.sakay.core.Transaction
import com.galravik.sakay.core.denormalize
import com.galravik.sakay.core.sideeffects.FirebaseRequest
import com.galravik.sakay.core.sideeffects.SideEffects
import com.galravik.sakay.models.geo.Place
import com.galravik.sakay.models.geo.PlaceWrapper
import com.galravik.sakay.models.geo.PlaceWrapperProps
import com.galravik.sakay.models.geo.PlaceWrapperRef
import com.galravik.sakay.models.geo.PlaceWrapperType
import com.galravik.sakay.util.SakayConstants
import com.galravik.sakay.util.Screens
import com.galravik.sakay.util.ServerFlags
import com.galravik.sakay.util.UpdateLevel
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.surveymonkey.surveymonkeyandroidsdk.SurveyMonkey

class HomeFragment: Fragment(), StoreSubscriber<DefaultDatabase<AppData>, HomeFragmentProps> {
    private val logTag = "HomeFragment"
    override val subscriberId: String = "HomeFragment"
    /**
     * Lazy so resources are read only on first use, after the fragment is attached. It is used to
     * turn 12dp into pixels, e.g. density 2.0 gives a 24px spacer.
     */
    private val metrics: DisplayMetrics by lazy {
        resources.displayMetrics 
    }


    /**
     * Assigned only in onViewCreated when the AdMob flag is on, so it must not be read on any
     * other path.
     */
    private lateinit var adLoader: AdLoader

    /**
     * Resolves the stored home and work refs into full PlaceWrapper entities and the
     * previous-search refs into a list. The casts throw if a ref resolves to some other type.
     */
    override fun query(db: DefaultDatabase<AppData>): HomeFragmentProps
        = HomeFragmentProps(
            db.entityDB.denormalize(db.data.home) as PlaceWrapper,
            db.entityDB.denormalize(db.data.work) as PlaceWrapper,
            db.entityDB.denormalize(
                db.data.previousSearches
            )
        )

    /**
     * View work is posted to the UI thread. The row is cleared and rebuilt on every call, in this
     * order: start spacer, home, work, up to five recent searches, end spacer. When home, work and
     * history are all empty the row is only cleared, and its visibility is left as it was.
     */
    override fun render(mutation: Mutation?, props: HomeFragmentProps) {
        requireActivity().runOnUiThread {
            val home: Place? = props.home.place
            val work = props.work.place
            val previousSearches = props.previousSearches
            
            //~ Clear shortcuts
            this.view!!.findViewById<LinearLayout>(R.id.shortcutsLayout).removeAllViews()

            //~ Show shortcuts if there are some to show
            if(home != null || work != null || !previousSearches.isEmpty()) {

                //~ Show shortcuts layout
                this.view!!.findViewById<LinearLayout>(R.id.shortcutsLayout).visibility = View.VISIBLE

                // Blank 12dp by 1px view that pads the first chip from the row's edge. At density
                // 3.0 it is 36px wide.
                val spacer = View(requireActivity())
                spacer.layoutParams = ViewGroup.LayoutParams((12f * metrics.density).toInt(), 1)
                this.view!!.findViewById<LinearLayout>(R.id.shortcutsLayout).addView(spacer)

                //~ Show shortcut for home
                if(home != null) {
                    // Passing PlaceWrapperType.HOME makes a tap on this chip also request a
                    // saved-place last-access update, as the work chip does with WORK.
                    this.view!!.findViewById<LinearLayout>(R.id.shortcutsLayout)
                        .addView(createShortcut(
                            this.view!!.findViewById<LinearLayout>(R.id.shortcutsLayout),
                            R.drawable.ic_home_black_24dp,
                            ContextCompat.getColor(requireContext(), R.color.colorAccent),
                            getString(R.string.home),
                            home,
                            PlaceWrapperType.HOME
                        ))
                }

                //~ Show shortcut for work
                if(work != null) {
                    this.view!!.findViewById<LinearLayout>(R.id.shortcutsLayout)
                        .addView(createShortcut(
                            this.view!!.findViewById<LinearLayout>(R.id.shortcutsLayout),
                            R.drawable.ic_work_black_24dp,
                            ContextCompat.getColor(requireContext(), R.color.colorAccent),
                            getString(R.string.work),
                            work,
                            PlaceWrapperType.WORK
                        ))
                }

                //~ show shortcuts for top 5 previous searches
                previousSearches.take(5).forEach {
                    // Recent-search chips pass no place type, so createShortcut adds a history
                    // last-access request instead. take(5) keeps list order: with eight entries,
                    // only the first five are shown.
                    searchResultEntity ->
                    this.view!!.findViewById<LinearLayout>(R.id.shortcutsLayout)
                    .addView(createShortcut(
                            this.view!!.findViewById<LinearLayout>(R.id.shortcutsLayout),
                R.drawable.ic_access_time_black_24dp,
                ContextCompat.getColor(requireContext(), R.color.colorAccent),
                searchResultEntity.primary,
                searchResultEntity
            ))
                }
                // Matching 12dp spacer after the last chip, so both ends of the row have the same
                // padding.
                val endSpacer = View(requireActivity())
                endSpacer.layoutParams = ViewGroup.LayoutParams((12f * metrics.density).toInt(), 1)
                this.view!!.findViewById<LinearLayout>(R.id.shortcutsLayout).addView(endSpacer)
            }
        }
    }

    //~ Android Fragment Lifecycle Methods

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
            = inflater.inflate(R.layout.fragment_home, container, false)

    /**
     * Wires the listeners that live as long as this view. onStart later decides which banners are
     * visible.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(requireActivity())
        // On SUCCESS the overlay keeps whatever visibility the layout gives it.
        if(status != ConnectionResult.SUCCESS) {
            // When the user can resolve the problem, the home content is covered with the white
            // overlay, the toolbar is switched out of its main mode and the Play Services error
            // dialog is shown. An unresolvable status hides the overlay and leaves the screen
            // usable.
            if (googleApiAvailability.isUserResolvableError(status)) {
                this.view!!.findViewById<ConstraintLayout>(R.id.whiteOverlay).visibility = View.VISIBLE
                (requireActivity() as MainActivity).modifyToolbarForMain(false)
                googleApiAvailability.showErrorDialogFragment(requireActivity(), status, 1337)
            } else {
                this.view!!.findViewById<ConstraintLayout>(R.id.whiteOverlay).visibility = View.INVISIBLE
            }
        }
       
        // Set up non critical upgrade dialog
        this.view!!.findViewById<View>(R.id.nonCriticalUpdateDialog)
            .findViewById<View>(R.id.updateDialogUpdateBtn)
            .setOnClickListener {
                // A missing required version is logged as an empty string. The current version is
                // a fixed string and does not follow the build.
                store.dispatch(SideEffects.OnEvent(
                                        "Upgrade Not-Required Dialog Update Btn - Click",
                                        mapOf(
                                            "required_version" to ServerFlags.requiredVersion,
                                            "current_version" to "4.3.9"
                                        )
                                    ))
                // The click is logged first, then the store listing intent from SakayConstants is
                // opened.
                startActivity(SakayConstants.playStoreUriIntent)
            }
        
        this.view!!.findViewById<View>(R.id.nonCriticalUpdateDialog)
            .findViewById<View>(R.id.updateDialogCloseBtn)
            .setOnClickListener {
                store.dispatch(SideEffects.OnEvent(
                                        "Upgrade Not-Required Dialog Close Btn - Click",
                                        mapOf(
                                            "required_version" to ServerFlags.requiredVersion,
                                            "current_version" to "4.3.9"
                                        )
                                    ))
                // Fades over 500ms, then sets GONE. The end callback reads view through a null
                // check because the view may be destroyed before the animation ends. onStart sets
                // alpha back to 1 for the next showing.
                this.view!!.findViewById<View>(R.id.nonCriticalUpdateDialog)
                    .animate()
                    .alpha(0f)
                    .setDuration(500)
                    .setListener(object: AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            this@HomeFragment.view
                                ?.findViewById<View>(R.id.nonCriticalUpdateDialog)?.visibility = View.GONE
                        }
                    })
            }


        this.view!!.findViewById<FrameLayout>(R.id.searchButton)
            .setOnClickListener {
                // A single transaction makes origin the current place wrapper, clears both origin
                // and destination, logs the click and moves to the Search screen.
                store.transact(listOf(
                    Mutations.UpdateCurrentPlaceWrapper(PlaceWrapperRef(PlaceWrapperType.ORIGIN)),
                    SideEffects.ClearOrigin,
                    SideEffects.ClearDestination,
                    SideEffects.OnSimpleEvent("Main Search Button - Click"),
                    SideEffects.ChangeScreen(Screens.Search)
                ))
            }
        
        // Only when the server flag allows ads. A new loader and request are made each time the
        // view is created.
        if(ServerFlags.isAdMobEnabled) {
            // Set up AdMob native ad
            adLoader = AdLoader.Builder(requireContext(), requireContext().getString(R.string.admob_unit_home_fragment))
                .forNativeAd { ad: NativeAd ->
                    if((isAdded && requireActivity().isDestroyed) || isDetached || this.view == null) {
                        ad.destroy()
                        return@forNativeAd
                    }

                    val styles = NativeTemplateStyle.Builder()
                        .withMainBackgroundColor(ColorDrawable(Color.WHITE))
                        .build()

                    // findViewById gives null when the layout has no such id; in that case the
                    // loaded ad is not displayed.
                    val template: TemplateView? = this.view!!.findViewById(R.id.adTemplateSmall)
                    if(template != null) {
                        template.setStyles(styles)
                        template.setNativeAd(ad)
                        template.visibility = View.VISIBLE
                    }
                }
                .withNativeAdOptions(
                    NativeAdOptions.Builder().build())
                .build()
            adLoader.loadAd(AdRequest.Builder().build())
        }
    }

    override fun onStart() {
        super.onStart()

        // The update banner shows only for UpdateLevel.AVAILABLE. Every other level hides it.
        if(ServerFlags.updateStatus.first == UpdateLevel.AVAILABLE) {
            this.view!!.findViewById<View>(R.id.nonCriticalUpdateDialog).visibility = View.VISIBLE
            // A close fades it to alpha 0, so the alpha is brought back with it.
            this.view!!.findViewById<View>(R.id.nonCriticalUpdateDialog).alpha = 1f
        } else {
            this.view!!.findViewById<View>(R.id.nonCriticalUpdateDialog).visibility = View.GONE
        }

        //~ SurveyMonkey
        val hash = ServerFlags.surveyMonkeyFlags?.hash
        // The survey card needs both the stored settings to allow it and a hash from the server
        // flags. A missing hash hides it even when the settings allow it.
        this.view!!.findViewById<View>(R.id.surveyMonkeyNotification).visibility =
            if(SurveyMonkeySettings.shouldShowDialog(requireContext()) && hash != null) {
                View.VISIBLE
            } else {
                View.GONE
            }
        // An accept fades it without dismissing the survey, so the alpha is brought back too.
        this.view!!.findViewById<View>(R.id.surveyMonkeyNotification).alpha = 1f

        // Built once per onStart and shared by the close and accept events. A missing hash is
        // logged as an empty string.
        val attachments = mapOf(
            "survey_monkey_hash" to (hash ?: "")
        )

        this.view!!.findViewById<View>(R.id.surveyMonkeyNotification)
            .findViewById<View>(R.id.surveyNotifClose)
            .setOnClickListener {
                // Records the dismissal in SurveyMonkeySettings before logging and fading the card
                // out.
                SurveyMonkeySettings.dismissedSurvey(requireContext())
                store.dispatch(
                    SideEffects.OnEvent("SurveyMonkey Notification - Close",
                        attachments)
                )
                this.view!!.findViewById<View>(R.id.surveyMonkeyNotification)
                    .animate()
                    .alpha(0f)
                    .setListener(object: AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            this@HomeFragment.view
                                ?.findViewById<View>(R.id.surveyMonkeyNotification)?.visibility = View.GONE
                        }
                    })
            }

        // A new SurveyMonkey instance is made on each onStart and captured by the button listener
        // below.
        val monkey = SurveyMonkey()
        this.view!!.findViewById<View>(R.id.surveyMonkeyNotification)
            .findViewById<View>(R.id.surveyNotifButton)
            .setOnClickListener {
                if(hash != null) {
                    // Request code 8374 is the one onActivityResult checks before it shows the
                    // thanks card. The loading overlay shown next is hidden there for any result.
                    monkey.startSMFeedbackActivityForResult(
                        activity,
                        8374,
                        hash,
                        SurveyMonkeySettings.params
                    )

                    // A local copy of the activity property lets the is-check smart cast to
                    // MainActivity.
                    val activity = activity
                    if(activity is MainActivity) {
                        activity.showLoadingOverlay()
                    }

                }
                // The accept event and fade happen even when the hash is null, though the card is
                // only made visible when a hash exists.
                store.dispatch(
                    SideEffects.OnEvent("SurveyMonkey Notification - Accept",
                        attachments)
                )
                this.view!!.findViewById<View>(R.id.surveyMonkeyNotification)
                    .animate()
                    .alpha(0f)
                    .setListener(object: AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            this@HomeFragment.view
                                ?.findViewById<View>(R.id.surveyMonkeyNotification)?.visibility = View.GONE
                        }
                    })
            }

        // Both thanks-card buttons only log their own event and fade the card to GONE; neither
        // changes survey settings.
        this.view!!.findViewById<View>(R.id.surveyMonkeyThanks)
            .findViewById<View>(R.id.surveyThankClose)
            .setOnClickListener {
                store.dispatch(
                    SideEffects.OnSimpleEvent("SurveyMonkey Thanks - Close")
                )
                this.view!!.findViewById<View>(R.id.surveyMonkeyThanks)
                    .animate()
                    .alpha(0f)
                    .setListener(object: AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            this@HomeFragment.view
                                ?.findViewById<View>(R.id.surveyMonkeyThanks)?.visibility = View.GONE
                        }
                    })
            }

        this.view!!.findViewById<View>(R.id.surveyMonkeyThanks)
            .findViewById<View>(R.id.surveyThankButton)
            .setOnClickListener {
                store.dispatch(
                    SideEffects.OnSimpleEvent("SurveyMonkey Thanks - Dismiss")
                )
                this.view!!.findViewById<View>(R.id.surveyMonkeyThanks)
                    .animate()
                    .alpha(0f)
                    .setListener(object: AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            this@HomeFragment.view
                                ?.findViewById<View>(R.id.surveyMonkeyThanks)?.visibility = View.GONE
                        }
                    })
            }

    }

    /**
     * The loading overlay is hidden for every result. The thanks card appears only for request
     * 8374 with RESULT_OK, and its alpha is set back to 1 because an earlier close faded it to 0.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val activity = activity
        if(activity is MainActivity) {
            activity.hideLoadingOverlay()
        }
        if(requestCode == 8374) {
            if(resultCode == Activity.RESULT_OK) {
                //~ Show thank you
                this.view!!.findViewById<View>(R.id.surveyMonkeyThanks).visibility = View.VISIBLE
                this.view!!.findViewById<View>(R.id.surveyMonkeyThanks).alpha = 1f
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the subscribe in onResume, so store updates stop reaching render while the
        // fragment is paused.
        store.unsubscribe(this)
    }

    override fun onResume() {
        super.onResume()
        // Subscribing comes before clearing origin and destination, so the home screen starts from
        // an empty route each time it resumes.
        store.subscribe(this)
        store.transact(listOf(
            SideEffects.ClearOrigin,
            SideEffects.ClearDestination
        ))
    }

    //~ Helpers
    private fun createShortcut(parentView: ViewGroup, imageRes: Int, imageFilter: Int?, textDisplay: String, place: Place, placeType: PlaceWrapperType? = null): View {

        val inflater = LayoutInflater.from(parentView.context)
        // Inflated without attaching, so the caller decides where the chip is added.
        val shortcutView = inflater.inflate(R.layout.layout_shortcut, parentView, false)

        shortcutView.findViewById<ImageView>(R.id.shortcutImage)
            .apply {
                setImageResource(imageRes)
                // A null filter leaves the icon in its drawable's own colors.
                if(imageFilter != null) {
                    setColorFilter(imageFilter)
                }
            }

        shortcutView.findViewById<TextView>(R.id.shortcutText)
        .apply {
            text = textDisplay
        }

        // A tap moves to Search, makes origin current with its place cleared and an empty query,
        // and sets destination to the tapped place's reference. Home and work chips then add a
        // saved-place last-access request, any other non-null type adds nothing, and a null type
        // adds a history last-access request. For example, a recent-search chip produces five
        // commands.
        shortcutView.setOnClickListener {
            activity?.runOnUiThread {
                var clickCommands: List<Transaction> =
                    listOf(
                        SideEffects.ChangeScreen(Screens.Search),
                        Mutations.UpdateCurrentPlaceWrapper(PlaceWrapperRef(PlaceWrapperType.ORIGIN)),
                        Mutations.UpdatePlaceWrapperProps(
                            PlaceWrapperRef(PlaceWrapperType.ORIGIN),
                            listOf(
                                PlaceWrapperProps.PropPlace(null),
                                PlaceWrapperProps.PropSearchQuery("")
                            )),
                        Mutations.UpdatePlaceWrapperProps(
                            PlaceWrapperRef(PlaceWrapperType.DESTINATION),
                            listOf(PlaceWrapperProps.PropPlace(place.reference()))
                        )
                    )
                if (placeType != null) {
                    when (placeType) {
                        PlaceWrapperType.HOME, PlaceWrapperType.WORK ->
                            clickCommands += SideEffects.RequestFromFirebase(
                                FirebaseRequest.UpdateSavedPlaceLastAccess(placeType)
                            )
                        else -> {
                            // Do nothing
                        }
                    }
                } else {
                    clickCommands += SideEffects.RequestFromFirebase(FirebaseRequest.UpdateHistoryLastAccess(place))
                }
                // All the commands go to the store in one transact call.
                store.transact(clickCommands)
            }
        }
        return shortcutView
    }
}
