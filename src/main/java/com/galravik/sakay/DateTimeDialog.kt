/*
 * Runs a dialog where the user picks when a trip plan should happen: leave now, leave by a time,
 * or arrive by a time, on one of the coming days. query turns the shared store's dateTimeState
 * into props, and render pushes those props into the views on the UI thread. User input never
 * edits the views directly; tab, day and time changes go back to the store as transactions, and
 * render is the subscriber callback that redraws from the new state. The dialog renders once and
 * subscribes in onResume and unsubscribes in onPause. The Date extensions at the end rebuild a
 * Date with chosen Calendar fields replaced.
 */
package com.galravik.sakay

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.galravik.sakay.core.AppData
import com.galravik.sakay.core.DefaultDatabase
import com.galravik.sakay.core.Mutation
import com.galravik.sakay.core.Mutations
import com.galravik.sakay.core.StoreSubscriber
import com.galravik.sakay.core.sideeffects.SideEffects
import com.galravik.sakay.util.SakayApplication
import com.google.android.material.tabs.TabLayout
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DateTimeDialog : DialogFragment(), StoreSubscriber<DefaultDatabase<AppData>, DateTimeDialogProps> {
    override val subscriberId: String
        get() = logTag

    /**
     * A null planDate means LEAVE_NOW even if isArrival is set. isValid is true for LEAVE_NOW, and
     * otherwise only when planDate is later than the current instant; elvis binds tighter than ||,
     * so a null planDate on another tab counts as invalid.
     */
    override fun query(db: DefaultDatabase<AppData>): DateTimeDialogProps {
        val planDate: Date? = db.data.dateTimeState.planDate
        val scheduleTab: ScheduleTab = when {
            (db.data.dateTimeState.planDate == null) -> ScheduleTab.LEAVE_NOW
            (db.data.dateTimeState.isArrival) -> ScheduleTab.ARRIVE_BY
            else -> ScheduleTab.LEAVE_BY
        }
        val now = Date()
        // Milliseconds are kept here, but today is only ever compared after clipToDay.
        val today = now.copy(hours = 0, minutes = 0, seconds = 0)
        // Offsets 0..7 inclusive give eight dates, each at the current time of day: now on a
        // Tuesday at 15:30 gives that Tuesday through the next Tuesday, all at 15:30.
        val nextFewDays =
                (0..7).map {
                    Calendar.getInstance().apply {
                        time = now
                        add(Calendar.DATE, it)
                    }.time
                }
        return DateTimeDialogProps(
                db.data.dateTimeState,
                scheduleTab,
                nextFewDays,
                today,
                (scheduleTab == ScheduleTab.LEAVE_NOW) || (planDate?.let {
                    it > now
                }) ?: false
        )
    }

    /**
     * Work is posted to the UI thread, so the store may call this from any thread. If the fragment
     * has no activity, nothing is drawn.
     */
    override fun render(prev: Mutation?, props: DateTimeDialogProps) {
        activity?.runOnUiThread {
            val isArrival: Boolean = props.dateTimeState.isArrival
            val planDate: Date? = props.dateTimeState.planDate
            val scheduleTab: ScheduleTab = props.scheduleTab
            val primary = ContextCompat.getColor(SakayApplication.applicationContext, R.color.colorAccent)
            val gray = ContextCompat.getColor(SakayApplication.applicationContext, R.color.gray)
            // Without a plan date the header shows the current time. The date pattern fills the
            // placeholder of the arrive or leave string resource.
            Calendar.getInstance().run {
                time = planDate ?: Date()
                if (requireView().findViewById<TextView>(R.id.planTimeView) != null) {
                    val arriveLeave = getString(if (isArrival) R.string.arrive_by_long else R.string.leave_by_long)
                    requireView().findViewById<TextView>(R.id.planTimeView).text = String.format(arriveLeave, planTimeDateFormat.format(time))
                }
            }

            // The adapter gets the new props first; notifyDataSetChanged then rebinds all eight
            // cells against them.
            if (requireView().findViewById<RecyclerView>(R.id.week_calendar) != null) {
                (requireView().findViewById<RecyclerView>(R.id.week_calendar).adapter as? CalendarRecyclerViewAdapter)?.let {
                    it.props = props
                }
                requireView().findViewById<RecyclerView>(R.id.week_calendar).adapter?.let {
                    it.notifyDataSetChanged()
                }
            }

            if (requireView().findViewById<TabLayout>(R.id.scheduleTabBar) != null) {
                // Tab positions must match the enum ordinals: LEAVE_BY 0, ARRIVE_BY 1, LEAVE_NOW
                // 2. Selecting the tab that is already selected only reaches the empty
                // onTabReselected, and a selection made here is not taken as a click.
                requireView().findViewById<TabLayout>(R.id.scheduleTabBar).getTabAt(scheduleTab.ordinal)?.let {
                    selectingTab = true
                    it.select()
                    selectingTab = false
                }
            }

            if (requireView().findViewById<TimePicker>(R.id.timePicker) != null) {
                // In LEAVE_NOW the time is the present moment, so the picker is locked.
                requireView().findViewById<TimePicker>(R.id.timePicker).isEnabled = scheduleTab != ScheduleTab.LEAVE_NOW
            }

            // Done is enabled and shown in the accent color only when the props are valid;
            // otherwise it is gray and disabled.
            if (requireView().findViewById<TextView>(R.id.doneDate) != null) {
                requireView().findViewById<TextView>(R.id.doneDate).isEnabled = props.isValid
                requireView().findViewById<TextView>(R.id.doneDate).setTextColor(if (!props.isValid) { gray } else { primary })
            }
        }
    }

    /**
     * Also returned as subscriberId, the name this dialog subscribes to the store under.
     */
    private val logTag = "DateTimeFragment"
    /**
     * True only while render selects a tab; the tab listener skips store updates while it is set.
     */
    private var selectingTab = false
    /**
     * Built on first use, so the locale in effect at that moment is the one it keeps.
     */
    private val planTimeDateFormat by lazy { SimpleDateFormat("EEE, MMM d, h:mm a", Locale.getDefault()) }


    enum class ScheduleTab {
        LEAVE_BY, ARRIVE_BY, LEAVE_NOW;

        companion object {
            /**
             * Turns a tab position into its enum by ordinal; a position with no matching value,
             * such as 3, makes first throw NoSuchElementException.
             */
            fun fromInt(value: Int): ScheduleTab = values().first { it.ordinal == value }
        }
    }

    inner class CalendarDayViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val dayOfWeek: TextView = view.findViewById(R.id.day_of_week)
        val dayOfMonth: TextView = view.findViewById(R.id.day_of_month)
    }

    /**
     * render replaces props before each redraw. The colors and the two oval shapes are built once
     * per adapter with context!!, so the adapter can only be created while the fragment is
     * attached, and every cell shares the same shape objects.
     */
    inner class CalendarRecyclerViewAdapter(var props: DateTimeDialogProps) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val grayColor = ContextCompat.getColor(context!!, R.color.gray)
        val lighterGrayColor = ContextCompat.getColor(context!!, R.color.lightergray)

        val selectedShape = ShapeDrawable(OvalShape()).apply {
            paint.color = ContextCompat.getColor(context!!, R.color.colorAccent)
            paint.isAntiAlias = true
        }

        val todayShape = ShapeDrawable(OvalShape()).apply {
            paint.color = lighterGrayColor
            paint.isAntiAlias = true
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(requireActivity()).inflate(R.layout.week_calendar_day, parent, false)
            return CalendarDayViewHolder(view)
        }

        /**
         * Always eight with the props from query.
         */
        override fun getItemCount(): Int = props.nextFewDays.size

        /**
         * Styling picks the first match: LEAVE_NOW grays every cell; otherwise the plan day gets
         * the accent circle, then today gets the light gray circle, and the other days stay plain.
         * A plan date two days ahead gives cell 2 the accent circle and cell 0 the today circle.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val day = props.nextFewDays[position]
            // Falls back to now, so without a plan date the current day counts as selected.
            val planDate = props.dateTimeState.planDate ?: Date()
            val today = props.today
            val scheduleTab = props.scheduleTab
            if (holder is CalendarDayViewHolder) {
                Calendar.getInstance().apply {
                    time = day
                }.run {
                    val dayOfWeekString = getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault())
                    holder.dayOfMonth.text = get(Calendar.DATE).toString()
                    holder.dayOfWeek.text = dayOfWeekString
                    when {
                        (scheduleTab == ScheduleTab.LEAVE_NOW) -> {
                            holder.dayOfMonth.background = null
                            holder.dayOfWeek.setTextColor(lighterGrayColor)
                            holder.dayOfMonth.setTextColor(lighterGrayColor)
                        }
                        (planDate.clipToDay() == day.clipToDay()) -> {
                            holder.dayOfMonth.background = selectedShape
                            holder.dayOfMonth.setTextColor(Color.WHITE)
                            holder.dayOfWeek.setTextColor(grayColor)
                        }
                        (today.clipToDay() == day.clipToDay()) -> {
                            holder.dayOfMonth.background = todayShape
                            holder.dayOfMonth.setTextColor(Color.WHITE)
                            holder.dayOfWeek.setTextColor(grayColor)
                        }
                        else -> {
                            holder.dayOfMonth.background = null
                            holder.dayOfMonth.setTextColor(grayColor)
                            holder.dayOfWeek.setTextColor(grayColor)
                        }
                    }

                    if (scheduleTab != ScheduleTab.LEAVE_NOW) {
                        // Sends this cell's date to the store; the redraw comes back through
                        // render.
                        holder.view.setOnClickListener {
                            store.transact(
                                    listOf(
                                            Mutations.UpdateTempDateDoW(day)
                                    )
                            )
                        }
                    } else {
                        // A recycled cell may still hold the listener from another tab.
                        holder.view.setOnClickListener(null)
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_date_time_dialog, container, false)
    }

    /**
     * Listeners are wired once here. The props snapshot only seeds the adapter and the picker's
     * starting time; later clicks read the store again.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val props = query(store.state)
        requireView().findViewById<RecyclerView>(R.id.week_calendar).adapter = CalendarRecyclerViewAdapter(props)
        requireView().findViewById<ImageView>(R.id.dateXButton).setOnClickListener {
            dismiss()
            store.dispatch(SideEffects.OnSimpleEvent("Schedule Close Button - Click"))
        }
        requireView().findViewById<TextView>(R.id.cancelDate).setOnClickListener {
            dismiss()
            store.dispatch(SideEffects.OnSimpleEvent("Schedule Cancel Button - Click"))
        }
        // Re-queries the store at click time, because the snapshot above is stale after any edit.
        // Commit, logging and the plan attempt go in one transaction, and the dialog is dismissed
        // whether or not the state was valid.
        requireView().findViewById<TextView>(R.id.doneDate).setOnClickListener {
            val doneDateProps = query(store.state)
            if (doneDateProps.isValid) {
                store.transact(listOf(
                        Mutations.CommitPlanDate,
                        SideEffects.OnEvent("Schedule Done Button - Click", mapOf("schedule_type" to doneDateProps.scheduleTab)),
                        SideEffects.AttemptPlan
                ))
            }
            dismiss()
        }
        requireView().findViewById<TabLayout>(R.id.scheduleTabBar).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Skips selections made by render so they don't turn into store updates.
                tab?.takeIf { !selectingTab }?.let {
                    val scheduleTab = ScheduleTab.fromInt(it.position)
                    store.transact(listOf(
                            Mutations.UpdateScheduleTab(scheduleTab),
                            SideEffects.OnSimpleEvent("${scheduleTab} - Click")
                    ))
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }
        })

        val planDate = props.dateTimeState.planDate ?: Date()

        // The picker starts at the plan time, or the current time without one. Its listener is
        // attached only after both values are set, so seeding the picker sends nothing to the
        // store.
        Calendar.getInstance().apply { time = planDate }.run {
            requireView().findViewById<TimePicker>(R.id.timePicker).setCurrentHour(get(Calendar.HOUR_OF_DAY))
            requireView().findViewById<TimePicker>(R.id.timePicker).setCurrentMinute(get(Calendar.MINUTE))
            requireView().findViewById<TimePicker>(R.id.timePicker).setOnTimeChangedListener { _, hours, minutes ->
                val currentPlanDate = query(store.state).dateTimeState.planDate ?: Date()
                val tempDate = currentPlanDate.copy(hours = hours, minutes = minutes)
                store.transact(listOf(
                        Mutations.UpdateTempDateToD(tempDate)
                ))
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Removes the dialog's title area.
        return super.onCreateDialog(savedInstanceState).also {
            it.window?.requestFeature(Window.FEATURE_NO_TITLE)
        }
    }

    override fun onResume() {
        super.onResume()
        // Drawing before subscribing shows the current state at once, before any store change
        // arrives.
        render(null, query(store.state))
        store.subscribe(this)
    }

    override fun onPause() {
        super.onPause()
        store.unsubscribe(this)
    }
}

/**
 * Each null argument leaves that field as it was. Calendar is lenient by default, so out-of-range
 * values roll over: hours = 25 gives 01:00 on the next day. dayOfWeek is set last and moves the
 * date within its week.
 */
fun Date.copy(
        days: Int? = null,
        hours: Int? = null,
        minutes: Int? = null,
        seconds: Int? = null,
        milliseconds: Int? = null,
        dayOfWeek: Int? = null
): Date =
        Calendar.getInstance().run {
            time = this@copy
            if (days != null) set(Calendar.DAY_OF_MONTH, days)
            if (hours != null) set(Calendar.HOUR_OF_DAY, hours)
            if (minutes != null) set(Calendar.MINUTE, minutes)
            if (seconds != null) set(Calendar.SECOND, seconds)
            if (milliseconds != null) set(Calendar.MILLISECOND, milliseconds)
            if (dayOfWeek != null) set(Calendar.DAY_OF_WEEK, dayOfWeek)
            time
        }

/**
 * Sets the time to midnight in the default time zone, so two dates on the same calendar day
 * compare equal.
 */
fun Date.clipToDay() = copy(hours = 0, minutes = 0, seconds = 0, milliseconds = 0)

/**
 * Both read the field in the default time zone; the hour is on the 0 to 23 clock.
 */
fun Date.hourOfDay(): Int = Calendar.getInstance().run { time = this@hourOfDay; get(Calendar.HOUR_OF_DAY) }
fun Date.minutes(): Int = Calendar.getInstance().run { time = this@minutes; get(Calendar.MINUTE) }
