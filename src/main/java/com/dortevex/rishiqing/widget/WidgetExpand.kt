/*
 * Collects extension helpers for the widget code: write-only view properties, theme attribute
 * lookup, density conversion, listener wrappers, toasts, Glide image loading, a service starter
 * and date arithmetic. Date strings in yyyy.MM.dd form are parsed by ymd2Date, shifted through
 * toCalendar and written back by toYMDDot. The week helpers read the week-start setting from
 * FlutterPreference and return seven consecutive dates. The var properties here are setters only,
 * and reading any of them throws through noGetter.
 */
package com.dortevex.rishiqing.widget

import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Paint
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dortevex.rishiqing.FlutterPreference
import com.dortevex.rishiqing.widget.schedule.SimpleWidgetService

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun View.goneOrVisible(visible: Boolean) {
    visibility = if (visible) View.GONE else View.VISIBLE
}

fun View.visibleOrInVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

fun View.inVisibleOrVisible(visible: Boolean) {
    visibility = if (visible) View.INVISIBLE else View.VISIBLE
}

/**
 * Write-only: setting forwards to setTextColor, and reading throws.
 */
var TextView.textColor: Int
    get() = noGetter()
    set(v) {
        setTextColor(v)
    }

/**
 * Shared getter for the write-only extension properties, so any read fails at runtime instead of
 * returning a value.
 */
fun noGetter(): Nothing = throw Exception("Property does not have a getter")

var ImageView.imageResource: Int
    get() = noGetter()
    set(v) {
        setImageResource(v)
    }

/**
 * Resolves with resolveRefs true, so attribute references are followed to the final value; an
 * attribute the theme lacks throws instead of returning an empty TypedValue.
 */
fun Resources.Theme.attr(@AttrRes attribute: Int): TypedValue {
    val typedValue = TypedValue()
    if (!resolveAttribute(attribute, typedValue, true)) {
        throw IllegalArgumentException("Failed to resolve attribute: $attribute")
    }
    return typedValue
}

fun Resources.Theme.color(@AttrRes attribute: Int): Int {
    val typedValue = attr(attribute)
    // Accepts only the inline color types, whose data holds the ARGB int; a reference that
    // resolves to a color state list file fails here.
    if (typedValue.type < TypedValue.TYPE_FIRST_COLOR_INT || typedValue.type > TypedValue.TYPE_LAST_COLOR_INT) {
        throw IllegalArgumentException("Attribute value type is not color: $attribute")
    }
    return typedValue.data
}

fun Context.attr(@AttrRes attribute: Int) = theme.attr(attribute)

fun Context.colorAttr(@AttrRes attribute: Int) = theme.color(attribute)

/**
 * Returns the seven dates of the week holding this date, keeping its time of day. For a Wednesday
 * (DAY_OF_WEEK 4), a Sunday start moves -3 days to Sunday, and a Monday start moves -2 days to
 * Monday.
 */
fun Date.weekDays(context: Context): List<Date> {
    val calendar = Calendar.getInstance()
    calendar.time = this
    val day = calendar[Calendar.DAY_OF_WEEK]
    if (isWeekStartSunday(context)) {
        calendar.add(Calendar.DAY_OF_WEEK, -day + 1)
    } else {
        // With a Monday start, Sunday (value 1) ends the week, so it steps back six days to that
        // week's Monday.
        if (day == Calendar.SUNDAY) {
            calendar.add(Calendar.DAY_OF_WEEK, -6)
        } else {
            calendar.add(Calendar.DAY_OF_WEEK, -day + 2)
        }
    }
    val list = mutableListOf<Date>()
    repeat(7) {
        list.add(calendar.time)
        calendar.add(Calendar.DAY_OF_WEEK, 1)
    }
    return list
}

fun isWeekStartSunday(context: Context): Boolean {
    return FlutterPreference.isWeekStartSunday()
}


var View.backgroundResource: Int
    get() = noGetter()
    set(v) {
        setBackgroundResource(v)
    }

/**
 * The cast is unchecked, so the type the caller expects is not verified here.
 */
fun <T : View> View.find(id: Int): T {
    return findViewById<View>(id) as T
}

fun <T : View> Activity.find(id: Int): T {
    return findViewById<View>(id) as T
}

/**
 * Truncates toward zero: at density 2.75, 10 dp gives 27.5 and becomes 27 px.
 */
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun Context.dip(value: Float): Float =
    value * resources.displayMetrics.density

fun Context.color(color: Int): Int = ContextCompat.getColor(this, color)


/**
 * Each checked change starts a new coroutine in GlobalScope, on the main dispatcher by default, so
 * the handler can suspend; these coroutines are not cancelled with any view or screen.
 */
fun RadioGroup.onCheckedChange(
    context: CoroutineContext = Dispatchers.Main,
    handler: suspend CoroutineScope.(RadioGroup, Int) -> Unit
) {
    setOnCheckedChangeListener { group, checkedId ->
        GlobalScope.launch(context) {
            handler(group, checkedId)
        }
    }
}

fun SeekBar.onProgressChange(changed: (Int) -> Unit) {
    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            changed(progress)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {}

        override fun onStopTrackingTouch(seekBar: SeekBar?) {}

    })
}

/**
 * Wraps the handler in OnSignleClickListener, calls it only with a non-null view, and returns the
 * receiver so calls can chain.
 */
fun View.click(click: (View) -> Unit): View {
    setOnClickListener(object : OnSignleClickListener() {
        override fun onNoDoubleClick(v: View?) {
            v?.let { click(it) }
        }

    })
    return this
}


fun TextView.strikeThrough(strike: Boolean) {
    paint.isAntiAlias = true                  //抗锯齿
    // Sets or clears only the strike-through bit and leaves the other paint flags as they are.
    if (strike) {
        paint.flags = paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
    } else {
        paint.flags = paint.flags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
    }
}

/**
 * Same week calculation as the Context overload, built on toCalendar and reading FlutterPreference
 * directly.
 */
fun Date.weekDays(): List<Date> {
    val calendar = this.toCalendar()
    val day = calendar.get(Calendar.DAY_OF_WEEK)
    if (FlutterPreference.isWeekStartSunday()) {
        calendar.add(Calendar.DAY_OF_WEEK, -day + 1)
    } else {
        //starts monday
        if (day == Calendar.SUNDAY) {
            calendar.add(Calendar.DAY_OF_WEEK, -6)
        } else {
            calendar.add(Calendar.DAY_OF_WEEK, -day + 2)
        }
    }

    val list = mutableListOf<Date>()
    repeat(7) {
        list.add(calendar.time)
        calendar.add(Calendar.DAY_OF_WEEK, 1)
    }
    return list
}

/**
 * Day-of-month numbers for that week without zero padding, so a week crossing a month end can read
 * "29", "30", "1" and so on.
 */
fun Date.weekDaysDay(): List<String> {
    return this.weekDays().map { it.formatD() }
}

fun Date.formatD(): String {
    val sf = SimpleDateFormat("d")
    return sf.format(this)
}

fun Date.toCalendar(): Calendar {
    val calendar = Calendar.getInstance()
    calendar.time = this
    return calendar
}

var View.backgroundColor: Int
    get() = noGetter()
    set(v) {
        setBackgroundColor(v)
    }

var TextView.textColorResource: Int
    get() = noGetter()
    set(colorId) {
        setTextColor(context.resources.getColor(colorId))
    }

/**
 * Builds new params from the given sizes without attaching them to the receiver, which is not
 * otherwise used.
 */
fun View.lp(width: Int = ViewGroup.LayoutParams.WRAP_CONTENT, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT): ViewGroup.LayoutParams {
    return ViewGroup.LayoutParams(width, height)
}

fun ImageView.load(uri: Any?, requestOptions: RequestOptions = GlideUtils.getCenterCropOptions()) {
    // A null source starts no request, so whatever the view already shows stays.
    if (uri != null) {
        Glide.with(context)
            .load(uri)
            .apply(requestOptions)
            .into(this)
    }
}

fun ImageView.loadRound(uri: Any?, requestOptions: RequestOptions = GlideUtils.getRoundOptions()) {
    if (uri != null) {
        Glide.with(context)
            .load(uri)
            .apply(requestOptions)
            .into(this)
    }
}

fun Fragment.toast(textResource: Int): Toast {
    return Toast.makeText(requireActivity(), textResource, Toast.LENGTH_SHORT).apply {
        show()
    }
}

/**
 * A null text falls back to a fixed message. requireActivity throws if the fragment is not
 * attached.
 */
fun Fragment.toast(text: CharSequence?): Toast {
    return Toast.makeText(requireActivity(), text
            ?: "未知错误", Toast.LENGTH_SHORT).apply {
        show()
    }
}

fun Context.toast(message: CharSequence): Toast {
    return Toast.makeText(this, message, Toast.LENGTH_SHORT).apply {
        show()
    }
}

fun Context.toast(message: Int): Toast {
    return Toast.makeText(this, message, Toast.LENGTH_SHORT).apply {
        show()
    }
}

/**
 * On API 26 and above this first schedules a periodic job, id 1 for SimpleWidgetService with a
 * 360000 ms period, then starts the intent as a foreground service. Scheduling the same id again
 * replaces the earlier job. Older versions use a plain startService.
 */
fun Context.startForeground(intent: Intent) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        val jobScheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val job =
            JobInfo.Builder(1, ComponentName(this, SimpleWidgetService::class.java)).setPeriodic(
                6 * 60 * 1000
            ).build()
        jobScheduler.schedule(job)
        startForegroundService(intent)
    } else {
        startService(intent)
    }
}

/**
 * Throws ParseException if the text does not match yyyy.MM.dd.
 */
fun String.ymd2Date(): Date {
    val sf = SimpleDateFormat("yyyy.MM.dd")
    return sf.parse(this)
}

fun Date.toYMDDot(): String {
    val sf = SimpleDateFormat("yyyy.MM.dd")
    return sf.format(this)
}

fun String.lastWeek(): String {
    val calendar = this.ymd2Date().toCalendar()
    // Calendar.add rolls over month and year boundaries, so seven days back from early in a month
    // lands in the previous month.
    calendar.add(Calendar.DAY_OF_MONTH, -7)
    return calendar.time.toYMDDot()
}

fun String.nextWeek(): String {
    val calendar = this.ymd2Date().toCalendar()
    calendar.add(Calendar.DAY_OF_MONTH, 7)
    return calendar.time.toYMDDot()
}
