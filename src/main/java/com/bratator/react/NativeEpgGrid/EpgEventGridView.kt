/*
 * Renders an electronic programme guide grid on a canvas: event tiles positioned by time and
 * channel, plus channel logos over the left strip. Key presses go through handleKeyDown to
 * focusAt, which writes committedScrollTime and channelIndex in the shared EpgState. The observers
 * registered in init then recompute the horizontal and vertical scroll offsets, re-resolve the
 * focused event and channel, emit events back to React through callbacks, and invalidate so onDraw
 * repaints. Navigation stays inert until setEpgLimits and originDate have been supplied. Logos
 * load off the main thread and are cached by channel id.
 */
package com.bratator.react.NativeEpgGrid

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log
import android.view.KeyEvent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import views.EpgBaseView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import throttle.KeyThrottle
import utils.isNavigationKey
import utils.loadBitmap
import utils.parseColor
import kotlin.math.roundToInt

/**
 * A view that draws from EpgState and reports focus, movement and presses through the emitter; the
 * state is shared, so the writes in focusAt reach every observer registered in init.
 */
class EpgEventGridView(
    context: Context,
    val callbacks: EpgEventEmitter,
    val state: EpgState
) : EpgBaseView(context) {

    /**
     * Holds the emitted event names, the payload keys and the layout constants; the names are
     * exposed through the four accessor functions.
     */
    companion object EventKeys {
        private val eventFocusEvent = "onEventFocus"
        private val virtualChannelFocusEvent = "onVirtualChannelFocus"
        private val gridMoveEvent = "onGridMove"
        private val gridPressEvent = "onGridPress"

        private const val focusedEventIdKey = "focusedEventId"
        private const val focusedVirtualChannelIdKey = "focusedVirtualChannelId"
        private var channelIndexKey = "channelIndex"
        private var startTimeKey = "startTime"
        private var xKey = "x"
        private var yKey = "y"

        // Size

        private val textSize: Float = 32F

        private val textPadding: Float = 20F

        /**
         * 1800 × 1000 = 1,800,000 ms, one 30-minute slot. Scroll positions snap to this slot, and
         * left or right moves step by it when no adjacent event exists.
         */
        private val timeSlotMillis: Int = 1800 * 1000

        private val pixelsPerHour = 630F
        /**
         * 630 / 3,600,000 ≈ 0.000175 px per ms, so one 30-minute slot spans 315 px.
         */
        private val pixelsPerMilli = pixelsPerHour / (1000 * 3600)

        private val rowHeight: Int = 130
        /**
         * (130 × 1.5) = 195 px; clampChannelScroll tries to keep the focused row this far below
         * the top edge.
         */
        private val channelAreaOffset = (rowHeight * 1.5).toInt()

        private val logoPadding = 5F

        /**
         * Passed to KeyThrottle as its delay and checked in handleKeyDown only for repeated
         * navigation keys.
         */
        private val keyRepeatDelay: Long = 100

        fun eventFocus(): String {
            return eventFocusEvent
        }

        fun virtualChannelFocus(): String {
            return virtualChannelFocusEvent
        }

        fun gridMove(): String {
            return gridMoveEvent
        }

        fun gridPress(): String {
            return gridPressEvent
        }
    }

    // Focus

    private var hasFocus: Boolean = false
    private val keyThrottle: KeyThrottle = KeyThrottle(keyRepeatDelay)
    /**
     * 0 means no timing is running. updateFocusLoadTimer sets it when a move lands on no loaded
     * event, and logFocusLoadTime clears it after logging.
     */
    private var focusLoadStartMillis: Long = 0
    private var focusedEvent: EpgState.Event? = null
    private var focusedVirtualChannel: EpgState.NamedProgramLayout? = null

    // Data

    private var initialXOffset: Int? = null
    /**
     * Stays null until setEpgLimits runs, and focusAt returns early while it is null.
     */
    private var epgLimits: EpgVisibleRange? = null
    /**
     * Assigning the origin re-runs updateScrollX, so a committed time that arrived before the
     * origin still gets its x offset.
     */
    var originDate: Double? = null
        set(value) {
            field = value
            state.committedScrollTime.value?.let { updateScrollX(it) }
        }
    /**
     * Keyed by channel id rather than URL. Only the main-thread block in loadMissingLogos writes
     * to it.
     */
    private val logoCache = mutableMapOf<String, Bitmap>()

    // Size

    var contentWidth = 0
    var contentHeight = 0
    /**
     * While null, down navigation is refused and clampChannelScroll returns 0.
     */
    var channelsCount: Int? = null

    // Cache objects

    private val logoPaint = Paint().apply {
        isAntiAlias = true
    }

    // Paint objects

    private val unfocusedEventPaint = Paint().apply { style = Paint.Style.FILL }
    private val focusedEventPaint = Paint().apply { style = Paint.Style.FILL }
    private val unfocusedTextPaint = Paint().apply {
        textSize = EventKeys.textSize
        textAlign = Paint.Align.LEFT
        isAntiAlias = true
    }
    /**
     * Copies share the text size, alignment and antialiasing; only their colours differ, set in
     * setColors.
     */
    private val focusedTextPaint = Paint(unfocusedTextPaint)
    private val disabledTextPaint = Paint(unfocusedTextPaint)

    /**
     * setWillNotDraw(false) clears the flag that lets a view skip onDraw. The observers run
     * refocusing before updateFocusLoadTimer, so the timer sees the event focused at the new
     * position.
     */
    init {
        setWillNotDraw(false)

        state.committedScrollTime.observe(this) {
            updateScrollX(it)
            updateFocusLoadTimer()
        }
        state.channelIndex.observe(this) {
            focusChannel(it)
            updateFocusLoadTimer()
        }
        state.visibleEvents.observe(this) {
            refocusEvent()
            logFocusLoadTime()
            invalidate()
        }
        state.channelsData.observe(this) {
            loadMissingLogos()
            invalidate()
        }
    }

    /**
     * Maps any index into 0..size-1, including negatives: index -1 with size 5 gives ((-1 % 5) +
     * 5) % 5 = 4, and index 5 gives 0. size must be positive.
     */
    private fun wrapIndex(index: Int, size: Int): Int {
        return ((index % size) + size) % size
    }

    /**
     * Translates the event's layout coordinates by both scroll offsets and writes the result into
     * event.rect. The left edge is clamped to 0 so the label starts at the visible edge. For
     * example, left 900, width 300 and scrollOffset -1000 give x = -100 and right = 200. The tile
     * is then drawn from 0 to 200, with text at x = 20 and up to 180 px wide.
     */
    private fun drawEvent(
        event: EpgState.Event,
        canvas: Canvas,
        scrollOffset: Int,
        channelScrollOffset: Int,
        focused: Boolean,
    ) {
        val x = event.left + scrollOffset
        // The value passed as channelScrollOffset is added to the y coordinate. It is the same value
        // clampChannelScroll stores.
        val y = event.top + channelScrollOffset

        val right = x + event.width
        val bottom = y + event.height

        // Tiles entirely outside the view are skipped and their rect is left untouched.
        if (right < 0 || bottom < 0 || x > width || y > height) {
            return
        }

        val clippedLeft = x.coerceAtLeast(0)
        val clippedWidth = right - clippedLeft
        event.rect.left = clippedLeft
        event.rect.top = y
        event.rect.right = right
        event.rect.bottom = bottom

        val rectPaint = if (focused) focusedEventPaint else unfocusedEventPaint
        canvas.drawRect(event.rect, rectPaint)

        val text = event.name
        val textX = clippedLeft + textPadding
        val textY = y + textSize + textPadding
        // Unavailable takes priority over focus for the text colour, but the tile fill still
        // follows focus.
        val textPaint = if (event.unavailable) {
            disabledTextPaint
        } else if (focused) {
            focusedTextPaint
        } else {
            unfocusedTextPaint
        }
        val maxTextWidth = clippedWidth - textPadding
        // event.name must be non-null here.
        val truncatedText = truncateText(text!!, textPaint, maxTextWidth)
        canvas.drawText(truncatedText, textX, textY, textPaint)
    }

    /**
     * Fills a cell spanning the full view width at the row's scrolled position, then draws the
     * bitmap fitted inside a padded box. Nothing is drawn while channelScrollOffset is unset.
     */
    private fun drawChannelLogo(
        channel: EpgState.NamedProgramLayout,
        canvas: Canvas,
        bitmap: Bitmap
    ) {
        val offset = state.channelScrollOffset.value ?: return

        channel.cellRect.left = 0
        channel.cellRect.right = width
        channel.cellRect.top = channel.top + offset
        channel.cellRect.bottom = channel.cellRect.top + channel.height
        channel.logoSourceRect.left = 0
        channel.logoSourceRect.top = 0
        channel.logoSourceRect.right = bitmap.width
        channel.logoSourceRect.bottom = bitmap.height

        val allowedWidth = width - 2 * logoPadding
        val allowedHeight = channel.height - 2 * logoPadding
        val bitmapAR = bitmap.width.toFloat() / bitmap.height
        val containerAR = allowedWidth / allowedHeight

        val targetWidth: Float
        val targetHeight: Float
        // The logo is fitted by aspect ratio. With a 200 px wide cell and a height of 130, the
        // space is 190 × 120 (AR 1.58). A 400×100 logo (AR 4) is width-bound at 190 × 47.5 and
        // centred with a 36.25 px top inset.
        if (containerAR > bitmapAR) {
            targetHeight = allowedHeight
            targetWidth = targetHeight * bitmapAR
        } else {
            targetWidth = allowedWidth
            targetHeight = targetWidth / bitmapAR
        }

        // The leftover space in each dimension is split evenly, which centres the fitted logo
        // inside the padded box.
        val top = channel.cellRect.top + logoPadding + (allowedHeight - targetHeight) / 2
        val left = logoPadding + (allowedWidth - targetWidth) / 2
        channel.logoRect.left = left
        channel.logoRect.top = top
        channel.logoRect.right = left + targetWidth
        channel.logoRect.bottom = top + targetHeight

        // Highlight is matched by id, the same key used for the logo cache.
        val rectPaint =
            if (focusedVirtualChannel?.id == channel.id) focusedEventPaint else unfocusedEventPaint

        canvas.drawRect(channel.cellRect, rectPaint)
        canvas.drawBitmap(bitmap, channel.logoSourceRect, channel.logoRect, logoPaint)
    }

    /**
     * Linear scan for the first event on that channel whose half-open interval [startTime,
     * endTime) contains the time. At an exact boundary the later event is chosen.
     */
    private fun findEventAt(time: Double, channelIndex: Int): EpgState.Event? {
        val events = state.visibleEvents.value ?: return null
        return events.firstOrNull {
            it.channelIndex == channelIndex && time >= it.startTime && time < it.endTime
        }
    }

    /**
     * Wraps from the last channel to the first, matching the fallback in the down-key branch.
     */
    private fun findEventBelow(): EpgState.Event? {
        val time = state.committedScrollTime.value ?: return null
        val index = state.channelIndex.value ?: return null
        val count = channelsCount ?: return null
        val newIndex = wrapIndex(index + 1, count)
        return findEventAt(time, newIndex)
    }

    /**
     * When the committed time sits inside the current event (for example, an event from 10:00 to
     * 11:00 with time 10:30), left returns that same event, so focus snaps to its start. Only when
     * the time already equals its start does it look for the event ending exactly there. A gap
     * returns null.
     */
    private fun findEventLeft(): EpgState.Event? {
        val time = state.committedScrollTime.value ?: return null
        val index = state.channelIndex.value ?: return null
        val current = focusedEvent ?: findEventAt(time, index) ?: return null
        val events = state.visibleEvents.value ?: return null
        val start = current.startTime
        return if (current.startTime < time) {
            current
        } else {
            events.firstOrNull { it.channelIndex == index && it.endTime == start }
        }
    }

    /**
     * Only an event starting exactly at the current end counts as adjacent; any gap yields null
     * and the caller steps one slot instead.
     */
    private fun findEventRight(): EpgState.Event? {
        val time = state.committedScrollTime.value ?: return null
        val index = state.channelIndex.value ?: return null
        val current = focusedEvent ?: findEventAt(time, index) ?: return null
        val events = state.visibleEvents.value ?: return null
        val end = current.endTime
        return events.firstOrNull { it.channelIndex == index && it.startTime == end }
    }

    /**
     * No wrap-around: handleKeyDown rejects the up key on row 0 before calling this.
     */
    private fun findEventAbove(): EpgState.Event? {
        val time = state.committedScrollTime.value ?: return null
        val index = state.channelIndex.value ?: return null
        return findEventAt(time, index - 1)
    }

    /**
     * Both values are written to state, and the observers perform the scrolling, refocusing and
     * event emission; the time is written before the channel.
     */
    private fun focusAt(time: Double, channelIndex: Int) {
        val origin = originDate ?: return
        val limits = epgLimits ?: return
        // The time is clamped to the range from intoPast before origin to intoFuture after it.
        // Nothing moves until both originDate and epgLimits are set.
        val minDate = origin - minutesToMillis(limits.getIntoPast())
        val maxDate = origin + minutesToMillis(limits.getIntoFuture())
        val newTime = time.coerceIn(minDate, maxDate)
        state.committedScrollTime.value = newTime
        state.channelIndex.value = channelIndex
    }

    /**
     * Logs only when a timer is running and the focused event has an id, then resets the timer so
     * each wait is logged once.
     */
    private fun logFocusLoadTime() {
        if (focusedEvent?.eventId != null && focusLoadStartMillis != 0L) {
            val loadTimeMillis = System.currentTimeMillis() - focusLoadStartMillis
            Log.d("NativeEpgGrid", "Focused event loaded in $loadTimeMillis ms")

            focusLoadStartMillis = 0
        }
    }

    // Events

    private fun emitEventFocus(event: EpgState.Event) {
        val data = Arguments.createMap()
        data.putString(focusedEventIdKey, event.eventId)
        callbacks.emit(eventFocusEvent, data)
    }

    /**
     * Reports both scroll offsets with the channel and time, and emits nothing if any of the four
     * state values is still unset.
     */
    private fun emitGridMove() {
        val xOffset = state.scrollOffset.value ?: return
        val yOffset = state.channelScrollOffset.value ?: return
        val channelIndex = state.channelIndex.value ?: return
        val startTime = state.committedScrollTime.value ?: return
        val data = Arguments.createMap()
        data.putInt(channelIndexKey, channelIndex)
        data.putDouble(startTimeKey, startTime)
        data.putInt(xKey, xOffset)
        data.putInt(yKey, yOffset)
        callbacks.emit(gridMoveEvent, data)
    }

    /**
     * A focused event takes priority over a focused virtual channel; with neither, the press emits
     * nothing.
     */
    private fun emitGridPress() {
        if (focusedEvent != null) {
            val data = Arguments.createMap()
            data.putString(focusedEventIdKey, focusedEvent?.eventId)
            callbacks.emit(gridPressEvent, data)

        } else if (focusedVirtualChannel != null) {
            val data = Arguments.createMap()
            data.putString(focusedVirtualChannelIdKey, focusedVirtualChannel?.id)
            callbacks.emit(gridPressEvent, data)
        }
    }

    private fun emitVirtualChannelFocus(channel: EpgState.NamedProgramLayout) {
        val data = Arguments.createMap()
        data.putString(focusedVirtualChannelIdKey, channel.id)
        callbacks.emit(virtualChannelFocusEvent, data)
    }

    /**
     * Refocuses before storing the new vertical offset. emitGridMove must come after that store
     * because it reads channelScrollOffset.
     */
    private fun focusChannel(index: Int) {
        refocusEvent()
        refocusChannel()
        state.channelScrollOffset.value = clampChannelScroll(index)
        invalidate()
        emitGridMove()
    }

    /**
     * Even when no offset can be computed yet, it still calls emitGridMove, which then reports
     * only if a previous scrollOffset exists.
     */
    private fun updateScrollX(startTime: Double) {
        refocusEvent()
        val scrollOffset = timeToScrollX(startTime)?.roundToInt()
        if (scrollOffset != null) {
            state.scrollOffset.value = scrollOffset
            invalidate()
        }
        emitGridMove()
    }

    /**
     * Snaps the time down to its slot, converts the distance from originDate to pixels, adds the
     * intoPast offset and negates it. For example, with an offset of 1260 and an aligned time
     * 1,800,000 ms after the origin, 1260 + 315 = 1575, which returns -1575.
     */
    private fun timeToScrollX(startTime: Double): Double? {
        val offsetX = initialXOffset ?: return null
        val originTime = originDate ?: return null
        val alignedTime = floorToMultiple(startTime, timeSlotMillis.toLong())
        val deltaTime = alignedTime - originTime
        val position = offsetX + pixelsPerMilli * deltaTime
        return position * -1
    }

    /**
     * Keeps the focused row 195 px from the top while staying within the list. With 10 rows (1300
     * px) and a 700 px view, the range is [-600, 0]: index 5 gives -(650 - 195) = -455, index 0
     * gives 195 clamped to 0, and index 9 gives -975 clamped to -600. A list shorter than the view
     * always yields 0.
     */
    private fun clampChannelScroll(index: Int): Int {
        val count = channelsCount ?: return 0
        val listSize = count * rowHeight
        val minY = ((listSize - height) * -1).coerceAtMost(0)
        val maxY = 0
        val y = (index * rowHeight) - channelAreaOffset
        return (y * -1).coerceIn(minY, maxY)
    }

    /**
     * When a move lands on an empty slot, timing starts here and ends in logFocusLoadTime once
     * visibleEvents delivers an event.
     */
    private fun updateFocusLoadTimer() {
        if (focusedEvent?.eventId != null) {
            focusLoadStartMillis = 0
        } else {
            focusLoadStartMillis = System.currentTimeMillis()
        }
    }

    /**
     * breakText counts how many leading characters fit in maxWidth; the label is cut there with no
     * ellipsis.
     */
    private fun truncateText(text: String, paint: Paint, maxWidth: Float): String {
        if (text.isEmpty()) return text

        val textWidth = paint.measureText(text)
        if (textWidth <= maxWidth) {
            return text
        }

        val numChars = paint.breakText(text, true, maxWidth, null)
        return text.substring(0, numChars)
    }

    /**
     * Keeps the current focus while it still covers the time on the same channel, so onEventFocus
     * is not re-emitted on every scroll within one event. Otherwise it looks up a new event, and a
     * null result clears focus silently.
     */
    private fun refocusEvent() {
        val time = state.committedScrollTime.value ?: return
        val index = state.channelIndex.value ?: return
        val current = focusedEvent
        val isValid =
            current != null && current.channelIndex == index &&
                time in current.startTime..<current.endTime

        if (!isValid) {
            val event = findEventAt(time, index)
            setFocusedEvent(event)
        }
    }

    /**
     * The index must be within the channels list. Entries that are not NamedProgramLayout clear
     * the virtual channel focus without emitting anything.
     */
    private fun refocusChannel() {
        val index = state.channelIndex.value ?: return
        val channels = state.channelsData.value?.channels ?: return
        val focused = channels[index]
        val namedProgram = focused as? EpgState.NamedProgramLayout
        setFocusedVirtualChannel(namedProgram)
    }

    private fun setFocusedEvent(event: EpgState.Event?) {
        focusedEvent = event
        if (event != null) {
            emitEventFocus(event)
        }
    }

    private fun setFocusedVirtualChannel(channel: EpgState.NamedProgramLayout?) {
        focusedVirtualChannel = channel
        if (channel != null) {
            emitVirtualChannelFocus(channel)
        }
    }

    /**
     * Recomputes the horizontal offset immediately when a committed time already exists.
     */
    private fun setInitialXOffset(value: Int?) {
        initialXOffset = value
        state.committedScrollTime.value?.let { committedScrollTime ->
            updateScrollX(
                committedScrollTime
            )
        }
    }

    // Commands

    fun clearFocusedEvent() {
        // Clears focus without emitting, and the next refocusEvent after a move may set it again.
        setFocusedEvent(null)
        invalidate()
    }

    /**
     * Only changes whether the focused tile uses the focused paints in onDraw.
     */
    fun setHasFocus(value: Boolean) {
        hasFocus = value
        invalidate()
    }

    // Input

    fun handleKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returning false lets the key propagate, both while the position is unset and for keys
        // the grid does not handle; true means the key was consumed.
        val time = state.committedScrollTime.value ?: return false
        val index = state.channelIndex.value ?: return false

        if (isNavigationKey(event)) {
            val isRepeat = event.repeatCount > 0
            // Repeated navigation keys are consumed until the throttle allows the next move.
            if (isRepeat && !keyThrottle.isReady()) return true
        }

        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                val linked = findEventLeft()
                if (linked != null) {
                    focusAt(linked.startTime, index)
                } else {
                    // With no adjacent event, it steps back one slot from the committed time, and
                    // focusAt clamps the result to the limits.
                    focusAt(time - timeSlotMillis, index)
                }
                invalidate()
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                val linked = findEventRight()
                if (linked != null) {
                    focusAt(linked.startTime, index)
                } else {
                    focusAt(time + timeSlotMillis, index)
                }
                invalidate()
            }

            KeyEvent.KEYCODE_DPAD_UP -> {
                // Returning false on the top row lets focus leave the grid upward.
                if (index == 0) return false
                val event = findEventAbove()
                if (event != null) {
                    focusAt(time, event.channelIndex)
                } else {
                    focusAt(time, index - 1)
                }
                invalidate()
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // Down requires a known channel count, and the fallback wraps the last row to the
                // first.
                val count = channelsCount ?: return false
                val event = findEventBelow()
                if (event != null) {
                    focusAt(time, event.channelIndex)
                } else {
                    focusAt(time, wrapIndex(index + 1, count))
                }
                invalidate()
            }

            // Centre and Enter both report a press on the focused event or virtual channel.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> emitGridPress()
            else -> return false
        }

        return true
    }

    // Rendering

    fun loadMissingLogos() {
        // Skips channels without a picture URL and channels whose logo is already cached; a
        // missing logo simply leaves that cell undrawn.
        val channels = state.channelsData.value?.virtualChannels ?: return
        for (channel in channels) {
            if (channel.virtualChannelPictureUrl == null) continue
            if (logoCache.containsKey(channel.id)) continue

            // Bitmaps load on IO. The cache write and redraw happen on Main, so logoCache is only
            // mutated on the main thread. Logos load from virtualChannelPictureUrl but are cached by
            // id, which must be non-null.
            CoroutineScope(Dispatchers.IO).launch {
                val bitmap = loadBitmap(channel.virtualChannelPictureUrl!!)
                withContext(Dispatchers.Main) {
                    logoCache[channel.id!!] = bitmap
                    invalidate()
                }
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn until content size, visible events and both scroll offsets are known.
        if (contentWidth == 0 || contentHeight == 0) return

        val events = state.visibleEvents.value ?: return
        if (events.isEmpty()) return
        val scrollOffset = state.scrollOffset.value ?: return
        val channelScrollOffset = state.channelScrollOffset.value ?: return

        super.onDraw(canvas)
        canvas.clipRect(0, 0, width, height)

        val focused = focusedEvent

        // The focused tile is drawn first, and the loop then skips it by eventId so it is not
        // drawn twice.
        if (focused != null) {
            drawEvent(focused, canvas, scrollOffset, channelScrollOffset, hasFocus)
        }

        for (event in events) {
            if (event.eventId == focused?.eventId) continue
            drawEvent(event, canvas, scrollOffset, channelScrollOffset, false)
        }

        // Logos are drawn after the event tiles, so they paint over any tile that overlaps the
        // left strip; channels without a cached bitmap are skipped.
        val virtualChannels = state.channelsData.value?.virtualChannels ?: return
        for (channel in virtualChannels) {
            val logo = logoCache[channel.id]

            if (logo != null) {
                drawChannelLogo(channel, canvas, logo)
            }
        }

    }

    // Props

    fun setColors(colorMap: ReadableMap) {
        // All five colour keys must be present, and a missing key fails at the non-null assertions
        // below.
        val unfocusedString = colorMap.getString("eventTileUnfocusedColor")
        val focusedString = colorMap.getString("eventTileFocusedColor")
        val unfocusedTextString = colorMap.getString("eventTileUnfocusedTextColor")
        val focusedTextString = colorMap.getString("eventTileFocusedTextColor")
        val disabledTextString = colorMap.getString("eventTileDisabledTextColor")

        unfocusedEventPaint.color = parseColor(unfocusedString!!)
        focusedEventPaint.color = parseColor(focusedString!!)
        unfocusedTextPaint.color = parseColor(unfocusedTextString!!)
        disabledTextPaint.color = parseColor(disabledTextString!!)
        focusedTextPaint.color = parseColor(focusedTextString!!)

        invalidate()
    }

    fun setEpgLimits(limits: ReadableMap) {
        val readableLimits = ReadableEpgLimits(limits)
        // setInitialXOffset runs before epgLimits is assigned, so key navigation through focusAt
        // stays inert until this method returns.
        // intoPast is in minutes.
        val xOffset = (readableLimits.getIntoPast() * pixelsPerHour / 60).toInt()
        setInitialXOffset(xOffset)
        this.epgLimits = readableLimits
    }

    /**
     * Applied to all three text paints, so the measurements in truncateText use the new face on
     * the next draw.
     */
    fun setTypeface(typeface: Typeface) {
        unfocusedTextPaint.typeface = typeface
        focusedTextPaint.typeface = typeface
        disabledTextPaint.typeface = typeface
        invalidate()
    }

    /**
     * Reads intoPast and intoFuture once at construction; both are ints in minutes, as focusAt
     * converts them with minutesToMillis.
     */
    class ReadableEpgLimits(limits: ReadableMap) : EpgVisibleRange {
        private val intoPast: Int = limits.getInt("intoPast")
        private val intoFuture: Int = limits.getInt("intoFuture")

        override fun getIntoFuture(): Int {
            return intoFuture
        }

        override fun getIntoPast(): Int {
            return intoPast
        }
    }

}
