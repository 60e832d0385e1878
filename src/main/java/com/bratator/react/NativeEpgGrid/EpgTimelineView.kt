/*
 * Draws the EPG time bar: half-hour slots filled as past or future, border lines, HH:mm labels,
 * and a now line with a time bubble. It redraws when state.scrollOffset or state.currentTime
 * changes, and when colours, config or typeface are set. onDraw turns the scroll offset into the
 * time at the left edge using originDate, originDatePositionLeft and halfHourWidth, then walks
 * slots from left to right. Nothing is drawn until currentTime and scrollOffset have values and
 * originDate, originDatePositionLeft and halfHourWidth are all nonzero; originDate is assigned
 * only from outside this class.
 */
package com.bratator.react.NativeEpgGrid

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import androidx.lifecycle.Observer
import com.facebook.react.bridge.ReadableMap
import kotlin.jvm.internal.FunctionAdapter
import utils.parseColor
import views.EpgBaseView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EpgTimelineView(context: Context, val state: EpgState) : EpgBaseView(context) {
    companion object {
        private const val TEXT_SIZE = 26f
        private const val TOP_MARGIN = 10f
        private const val TEXT_OFFSET_X = 15f
        /**
         * 1,800,000 ms; every time-to-pixel conversion divides by this and multiplies by
         * halfHourWidth.
         */
        private const val HALF_HOUR_MILLIS = 30 * 60 * 1000
        /**
         * Formatted times are shifted 30000 ms later, so a start time of 09:59:45 formats as
         * 10:00.
         */
        private const val LABEL_OFFSET_MILLIS = 30000
        private const val BUBBLE_PADDING = 5f
        private const val BUBBLE_INSET = 2f
        private const val BUBBLE_RADIUS = 4f
    }

    /**
     * Uses the device's default locale and time zone.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val futurePaint = Paint().apply {
        style = Paint.Style.FILL
    }
    private val pastPaint = Paint().apply {
        style = Paint.Style.FILL
    }
    private val borderPaint = Paint().apply {
        style = Paint.Style.FILL
    }
    private val textPaint = Paint().apply {
        textSize = TEXT_SIZE
        textAlign = Paint.Align.LEFT
        isAntiAlias = true
    }
    private val nowLinePaint = Paint().apply {
        style = Paint.Style.FILL
    }
    private val textBounds = Rect()

    var originDate: Double = 0.0
    var originDatePositionLeft: Int = 0
    var halfHourWidth: Double = 0.0

    init {
        setWillNotDraw(false)
        // The view itself is the LifecycleOwner, so these invalidations follow the view's
        // lifecycle and not the state's owner.
        state.scrollOffset.observe(this, TimelineObserver(handler = ::onScrollOffsetChanged))
        state.currentTime.observe(
            this,
            TimelineObserver(handler = ::onCurrentTimeChanged)
        )
    }


    fun setColors(colorMap: ReadableMap) {
        val futureBackgroundColor = colorMap.getString("timebarFutureBackgroundColor")
        val pastBackgroundColor = colorMap.getString("timebarPastBackgroundColor")
        val borderColor = colorMap.getString("timebarBorderColor")
        val textColor = colorMap.getString("timebarTextColor")
        val nowLineColor = colorMap.getString("timebarNowLineColor")

        // If any key's value is null, the !! throws, and paints set before that point keep their
        // new colour.
        textPaint.color = parseColor(textColor!!)
        borderPaint.color = parseColor(borderColor!!)
        futurePaint.color = parseColor(futureBackgroundColor!!)
        pastPaint.color = parseColor(pastBackgroundColor!!)
        nowLinePaint.color = parseColor(nowLineColor!!)

        invalidate()
    }

    fun setTimelineConfig(config: ReadableMap) {
        // A zero for either value makes onDraw return without drawing.
        originDatePositionLeft = config.getInt("originDatePositionLeft")
        halfHourWidth = config.getDouble("halfHourWidth")
        invalidate()
    }


    fun setTypeface(typeface: Typeface) {
        textPaint.typeface = typeface
        invalidate()
    }

    private fun onScrollOffsetChanged(offset: Int) {
        invalidate()
    }

    private fun onCurrentTimeChanged(time: Double) {
        invalidate()
    }

    // Fills one half-hour slot, split into past and future parts at the current time.
    private fun drawTimeBar(
        left: Float,
        timeNow: Double,
        startTime: Double,
        endTime: Double,
        canvas: Canvas,
        bottom: Float,
        right: Float
    ) {
        if (startTime <= timeNow && timeNow <= endTime) {
            // Example: with halfHourWidth 200, a slot starting at 10:00 and now 10:09, (9/30)×200
            // gives 60 px, so the past colour fills the first 60 px.
            val currentPosition =
                ((timeNow - startTime) / HALF_HOUR_MILLIS * halfHourWidth).toFloat() + left
            canvas.drawRect(left, TOP_MARGIN, currentPosition, bottom, pastPaint)
            canvas.drawRect(currentPosition, TOP_MARGIN, right, bottom, futurePaint)
        } else {
            // Now lies outside the slot, so the slot is all past if it started earlier and all
            // future otherwise.
            val paint = if (startTime < timeNow) pastPaint else futurePaint
            canvas.drawRect(
                left,
                TOP_MARGIN,
                right,
                bottom,
                paint
            )
        }
    }

    private fun drawLabel(
        canvas: Canvas,
        label: String,
        left: Double
    ) {
        // The baseline is the view's vertical middle plus half the text size, which roughly
        // centres the text.
        canvas.drawText(label, left.toFloat() + TEXT_OFFSET_X, height / 2 + TEXT_SIZE / 2, textPaint)
    }

    // Draws the vertical now line and a time bubble kept inside the view.
    private fun drawNowLine(
        nowPosition: Float,
        timeNow: Double,
        canvas: Canvas
    ) {
        // No line or bubble is drawn until layoutHeight has a value, and that value sets the line's
        // height.
        val channelHeight = state.layoutHeight.value ?: return
        canvas.drawRect(
            nowPosition - 1,
            0f,
            nowPosition + 1,
            channelHeight.toFloat(),
            nowLinePaint
        )

        // Uses the same 30 s shift as the slot labels, so the bubble and the labels round alike.
        val label = timeFormat.format(Date(timeNow.toLong() + LABEL_OFFSET_MILLIS))
        textPaint.getTextBounds(label, 0, label.length, textBounds)
        val labelWidth = textBounds.width()
        val labelHeight = textBounds.height()

        val bubbleWidth = labelWidth + BUBBLE_PADDING * 2
        // Centres the bubble on the line: the label's half width plus padding to the left of
        // nowPosition.
        var left = nowPosition - labelWidth / 2 - BUBBLE_PADDING

        // Example: view width 1000, label 50 px wide (bubble 60) and line at 990 give left 960,
        // which is clamped to 940.
        left = left.coerceIn(0f, width - bubbleWidth)
        val top = ((height - labelHeight) / 2).toFloat() - BUBBLE_INSET
        // The bubble's height comes from TEXT_SIZE plus insets, not from the measured label height
        // used for its top.
        canvas.drawRoundRect(
            left,
            top,
            left + bubbleWidth,
            top + TEXT_SIZE + 2 * BUBBLE_INSET,
            BUBBLE_RADIUS,
            BUBBLE_RADIUS,
            nowLinePaint
        )
        val baseline = (height + labelHeight) / 2f
        canvas.drawText(label, left + BUBBLE_PADDING, baseline, textPaint)
    }

    private fun drawGridLines(
        canvas: Canvas,
        left: Float,
        bottom: Float,
        right: Float
    ) {
        // Each slot draws a 1 px line inside both its edges, so a boundary shared by two slots is
        // 2 px wide.
        canvas.drawRect(left, TOP_MARGIN, left + 1, bottom, borderPaint)
        canvas.drawRect(right - 1, TOP_MARGIN, right, bottom, borderPaint)
    }

    override fun onDraw(canvas: Canvas) {
        val timeNow = state.currentTime.value ?: return
        val scrollOffset = state.scrollOffset.value ?: return

        if (originDate == 0.0) {
            return
        }
        if (originDatePositionLeft == 0) {
            return
        }
        if (halfHourWidth == 0.0) {
            return
        }

        super.onDraw(canvas)

        // Time at the left edge of the view.
        var startTime =
            originDate + (-originDatePositionLeft - scrollOffset) / halfHourWidth * HALF_HOUR_MILLIS
        val timelineWidth = width

        var i = 0.0
        // Slots begin at x 0 at the left-edge time, not on :00 or :30 boundaries; the last slot
        // may run past the view's width.
        while (i < timelineWidth) {
            val label = timeFormat.format(Date(startTime.toLong() + LABEL_OFFSET_MILLIS))

            val left = i.toFloat()
            val right = left + halfHourWidth.toFloat()
            val bottom = height - TOP_MARGIN

            drawTimeBar(
                left,
                timeNow,
                startTime,
                startTime + HALF_HOUR_MILLIS,
                canvas,
                bottom,
                right
            )
            drawGridLines(canvas, left, bottom, right)
            drawLabel(canvas, label, i)

            i += halfHourWidth
            startTime += HALF_HOUR_MILLIS
        }

        // Recomputed because startTime was advanced by the loop; this equals its value before the
        // loop.
        val leftEdgeTime =
            originDate + (-originDatePositionLeft - scrollOffset) / halfHourWidth * HALF_HOUR_MILLIS
        if (timeNow > leftEdgeTime) {
            // Pixels from the left edge: (now - leftEdgeTime) / 1,800,000 × halfHourWidth.
            val nowPosition = ((timeNow - (originDate + (-originDatePositionLeft
                    - scrollOffset) / halfHourWidth * HALF_HOUR_MILLIS)) / HALF_HOUR_MILLIS *
                    halfHourWidth).toFloat()

            if (nowPosition < timelineWidth) {
                // Drawn after all slots, so the line and bubble sit on top of them.
                drawNowLine(
                    nowPosition,
                    timeNow,
                    canvas
                )
            }
        }
    }

    /**
     * Same wrapper as the state's observer; equality follows the wrapped function, so
     * re-registering an equal handler is seen as the same observer.
     */
    private class TimelineObserver<T>(private val handler: (T) -> Unit) :
        Observer<T>, FunctionAdapter {
        override fun onChanged(value: T) {
            handler.invoke(value)
        }

        override fun getFunctionDelegate(): Function<*> {
            return handler
        }

        override fun equals(other: Any?): Boolean {
            return other is Observer<*> &&
                    other is FunctionAdapter &&
                    functionDelegate == other.functionDelegate
        }

        override fun hashCode(): Int {
            return functionDelegate.hashCode()
        }
    }
}
