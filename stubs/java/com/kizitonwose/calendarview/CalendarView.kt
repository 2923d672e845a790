/*
 * Stand-in for kizitonwose CalendarView 0.3.x (com.kizitonwose.calendarview, on org.threeten.bp),
 * which no registry here serves: a working month calendar written from what this app calls.
 */
package com.kizitonwose.calendarview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.model.CalendarMonth
import com.kizitonwose.calendarview.model.DayOwner
import com.kizitonwose.calendarview.ui.DayBinder
import com.kizitonwose.calendarview.ui.ViewContainer
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.YearMonth
import org.threeten.bp.temporal.ChronoUnit

/**
 * Months side by side, one page each, paged horizontally. A page is a grid of 6 weeks of 7 days
 * starting on the first day of week given to [setup]; the days before and after the month fill the
 * grid and are owned by the neighbouring months. Each cell is inflated from the layout named by the
 * XML attribute cv_dayViewResource and handed once to [DayBinder.create], then to [DayBinder.bind]
 * for every day it shows.
 *
 * The shown month changes when the user swipes to another page or on [scrollToMonth] and
 * [smoothScrollToMonth]; [monthScrollListener] is called with each new shown month, by
 * [scrollToMonth] once the call has returned.
 */
open class CalendarView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    constructor(context: Context) : this(context, null)

    private val dayViewResource: Int
    private val pager = LinearLayoutManager(context, HORIZONTAL, false)
    private val snapHelper = PagerSnapHelper()
    private val monthAdapter = MonthAdapter()

    private var months: List<CalendarMonth> = emptyList()
    private var shownMonth: CalendarMonth? = null
    /** True while this view moves itself, so the idle state that causes is not taken as a swipe. */
    private var movingItself = false

    /** Setting it remakes the cells, so the new binder creates the containers it binds. */
    var dayBinder: DayBinder<*>? = null
        set(value) {
            field = value
            monthAdapter.notifyDataSetChanged()
        }

    var monthScrollListener: ((CalendarMonth) -> Unit)? = null

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.CalendarView)
        dayViewResource = a.getResourceId(R.styleable.CalendarView_cv_dayViewResource, 0)
        a.recycle()
        layoutManager = pager
        // Without change animations a rebound page keeps its views instead of cross-fading a copy.
        itemAnimator = null
        adapter = monthAdapter
        snapHelper.attachToRecyclerView(this)
    }

    /**
     * Shows the months from [startMonth] to [endMonth]. The shown month stays if it is among them,
     * otherwise the first month is shown; either way the listener is not called, as the caller
     * usually scrolls next.
     */
    fun setup(startMonth: YearMonth, endMonth: YearMonth, firstDayOfWeek: DayOfWeek) {
        val count = startMonth.until(endMonth, ChronoUnit.MONTHS).toInt() + 1
        months = (0 until count).map { makeMonth(startMonth.plusMonths(it.toLong()), firstDayOfWeek) }
        val position = shownMonth?.let { positionOf(it.yearMonth) }?.takeIf { it >= 0 } ?: 0
        shownMonth = months.getOrNull(position)
        monthAdapter.notifyDataSetChanged()
        if (months.isNotEmpty()) moveTo(position, smoothly = false)
    }

    /** Tells the listener of the month from the view's main loop, so one set right after this call hears of it. */
    fun scrollToMonth(month: YearMonth) {
        val position = positionOf(month)
        if (position < 0) return
        moveTo(position, smoothly = false)
        post { show(position) }
    }

    fun smoothScrollToMonth(month: YearMonth) {
        val position = positionOf(month)
        if (position < 0) return
        moveTo(position, smoothly = isLaidOut)
        show(position)
    }

    /** The shown month, or null before [setup]. */
    fun findFirstVisibleMonth(): CalendarMonth? = shownMonth

    /** Rebinds every page that shows [date], as a day of its own month or of a neighbour. */
    fun notifyDateChanged(date: LocalDate) {
        months.forEachIndexed { position, month ->
            if (month.weekDays.any { week -> week.any { it.date == date } }) {
                monthAdapter.notifyItemChanged(position)
            }
        }
    }

    fun notifyMonthChanged(month: YearMonth) {
        val position = positionOf(month)
        if (position >= 0) monthAdapter.notifyItemChanged(position)
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state != SCROLL_STATE_IDLE || movingItself) return
        val page = snapHelper.findSnapView(pager) ?: return
        val position = getChildAdapterPosition(page)
        if (position in months.indices) show(position)
    }

    private fun moveTo(position: Int, smoothly: Boolean) {
        movingItself = true
        try {
            if (smoothly) smoothScrollToPosition(position) else scrollToPosition(position)
        } finally {
            movingItself = false
        }
    }

    private fun show(position: Int) {
        val month = months[position]
        val changed = month.yearMonth != shownMonth?.yearMonth
        shownMonth = month
        if (changed) monthScrollListener?.invoke(month)
    }

    private fun positionOf(month: YearMonth): Int {
        val first = months.firstOrNull()?.yearMonth ?: return -1
        val position = first.until(month, ChronoUnit.MONTHS).toInt()
        return if (position in months.indices) position else -1
    }

    private fun makeMonth(yearMonth: YearMonth, firstDayOfWeek: DayOfWeek): CalendarMonth {
        val firstDay = yearMonth.atDay(1)
        val daysBefore = (firstDay.dayOfWeek.value - firstDayOfWeek.value + 7) % 7
        val gridStart = firstDay.minusDays(daysBefore.toLong())
        val weeks = (0 until WEEKS).map { week ->
            (0 until DAYS_IN_WEEK).map { day ->
                val date = gridStart.plusDays((week * DAYS_IN_WEEK + day).toLong())
                val owner = when {
                    date.isBefore(firstDay) -> DayOwner.PREVIOUS_MONTH
                    YearMonth.from(date) == yearMonth -> DayOwner.THIS_MONTH
                    else -> DayOwner.NEXT_MONTH
                }
                CalendarDay(date, owner)
            }
        }
        return CalendarMonth(yearMonth, weeks)
    }

    private inner class MonthAdapter : Adapter<MonthHolder>() {
        override fun getItemCount(): Int = months.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MonthHolder =
            MonthHolder(MonthGrid(parent.context))

        override fun onBindViewHolder(holder: MonthHolder, position: Int) {
            holder.bind(months[position])
        }
    }

    private inner class MonthHolder(private val grid: MonthGrid) : ViewHolder(grid) {
        private var cellsBinder: DayBinder<*>? = null
        private var containers: List<ViewContainer> = emptyList()

        @Suppress("UNCHECKED_CAST")
        fun bind(month: CalendarMonth) {
            val binder = dayBinder as DayBinder<ViewContainer>? ?: return
            if (binder !== cellsBinder) {
                check(dayViewResource != 0) { "CalendarView needs the attribute cv_dayViewResource" }
                val inflater = LayoutInflater.from(grid.context)
                grid.removeAllViews()
                containers = List(WEEKS * DAYS_IN_WEEK) {
                    val cell = inflater.inflate(dayViewResource, grid, false)
                    grid.addView(cell)
                    binder.create(cell)
                }
                cellsBinder = binder
            }
            month.weekDays.flatten().forEachIndexed { index, day -> binder.bind(containers[index], day) }
        }
    }

    /**
     * Lays its cells out in rows of 7 equal columns across its width. The rows share the height
     * when it is fixed; otherwise a cell is as high as its layout says or, if that is not a fixed
     * size, square.
     */
    private class MonthGrid(context: Context) : ViewGroup(context) {
        private var cellHeight = 0

        init {
            layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val heightMode = MeasureSpec.getMode(heightMeasureSpec)
            val heightSize = MeasureSpec.getSize(heightMeasureSpec)
            val rows = (childCount + DAYS_IN_WEEK - 1) / DAYS_IN_WEEK
            val ownHeight = if (childCount > 0) getChildAt(0).layoutParams.height else 0
            val wanted = if (ownHeight > 0) ownHeight else width / DAYS_IN_WEEK
            cellHeight = when {
                rows == 0 -> 0
                heightMode == MeasureSpec.EXACTLY -> heightSize / rows
                heightMode == MeasureSpec.AT_MOST -> minOf(wanted, heightSize / rows)
                else -> wanted
            }
            for (index in 0 until childCount) {
                val child = getChildAt(index)
                val lp = child.layoutParams as ViewGroup.MarginLayoutParams
                val column = index % DAYS_IN_WEEK
                val cellWidth = columnLeft(column + 1, width) - columnLeft(column, width)
                child.measure(
                    exactly(cellWidth - lp.leftMargin - lp.rightMargin),
                    exactly(cellHeight - lp.topMargin - lp.bottomMargin)
                )
            }
            val height = if (heightMode == MeasureSpec.EXACTLY) heightSize else cellHeight * rows
            setMeasuredDimension(width, height)
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            for (index in 0 until childCount) {
                val child = getChildAt(index)
                val lp = child.layoutParams as ViewGroup.MarginLayoutParams
                val left = columnLeft(index % DAYS_IN_WEEK, r - l) + lp.leftMargin
                val top = index / DAYS_IN_WEEK * cellHeight + lp.topMargin
                child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            }
        }

        private fun columnLeft(column: Int, width: Int) = width * column / DAYS_IN_WEEK

        private fun exactly(size: Int) =
            MeasureSpec.makeMeasureSpec(maxOf(size, 0), MeasureSpec.EXACTLY)

        override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams =
            ViewGroup.MarginLayoutParams(context, attrs)

        override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams =
            ViewGroup.MarginLayoutParams(p)

        override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams =
            ViewGroup.MarginLayoutParams(MATCH_PARENT, MATCH_PARENT)

        override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean = p is ViewGroup.MarginLayoutParams
    }

    private companion object {
        /**
         * Always six rows, unlike the library, whose default ends a month's grid at its last row.
         */
        const val WEEKS = 6
        const val DAYS_IN_WEEK = 7
    }
}
