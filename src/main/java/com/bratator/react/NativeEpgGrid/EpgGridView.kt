package com.bratator.react.NativeEpgGrid

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.util.Log
import android.view.KeyEvent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.bratator.react.NativeEpgGrid.EpgState.ChannelsData
import com.bratator.react.NativeEpgGrid.EpgState.Event
import com.bratator.react.NativeEpgGrid.EpgState.NamedProgramLayout
import com.bratator.react.NativeEpgGrid.EpgState.ProgramLayout
import views.EpgBaseView

/**
 * Main EPG grid container that orchestrates state, events, and UI components.
 * Initializes subviews and manages the communication between them.
 */
@Suppress("ViewConstructor")
class EpgGridView(context: Context) :
    EpgBaseView(context) {

    /**
     * Pixel sizes of the channel column and timeline strip. The grid gets the rest, so a 1920x1080
     * container leaves a 1640x1015 grid.
     */
    companion object {
        private const val CHANNEL_COLUMN_WIDTH = 280
        private const val TIMELINE_HEIGHT = 65
        val GRID_LAYOUT_EVENT = "onGridLayout"
    }

    val state = EpgState(this)
    private val eventEmitter = EventEmitter(context, this)

    val grid = EpgEventGridView(context, eventEmitter, state)
    val gridIcons = EpgGridIconsView(context, state)
    val channelList = ChannelListView(context, state)
    val timeline = EpgTimelineView(context, state)

    /**
     * Children draw in the order they are added. The channel list and timeline paint over the
     * grid, and the grid icons paint over the grid.
     */
    init {
        addView(grid)
        addView(gridIcons)
        addView(channelList)
        addView(timeline)
    }

    private class EventEmitter(
        private val context: Context,
        private val gridView: EpgGridView
    ) : EpgEventEmitter {
        override fun emit(name: String, payload: WritableMap) {
            // The context must be a ReactContext, or this cast throws. Events are addressed to
            // this view's id, so the id must already be set.
            val reactContext = context as ReactContext
            reactContext.getJSModule(RCTEventEmitter::class.java)
                .receiveEvent(gridView.id, name, payload)
        }
    }

    /**
     * Processes incoming React Native events array into internal Event models.
     *
     * @param rawChunk The [ReadableMap] containing serialized event data from RN.
     */
    fun updateEvents(rawChunk: ReadableMap) {
        val eventsArray = rawChunk.getArray("events") ?: return
        val events = mutableListOf<Event>()

        for (i in 0 until eventsArray.size()) {
            val eventMap = eventsArray.getMap(i)
            // Null entries are skipped. The whole chunk goes to state in one addEvents call.
            eventMap?.let { parseEvent(it)?.let { event -> events.add(event) } }
        }

        state.addEvents(events)
    }

    /**
     * Parses a single incoming React [ReadableMap] into our internal
     * [Event] data model.
     */
    private fun parseEvent(map: ReadableMap): Event? {
        // The "name" key fills name and "id" fills eventId. Every key is read, none has a default.
        return Event(
            channelIndex = map.getInt("channelIndex"),
            startTime = map.getDouble("startTime"),
            endTime = map.getDouble("endTime"),
            left = map.getInt("left"),
            top = map.getInt("top"),
            width = map.getInt("width"),
            height = map.getInt("height"),
            name = map.getString("name"),
            eventId = map.getString("id"),
            unavailable = map.getBoolean("unavailable")
        )
    }


    /**
     * Parses the channel list from RN and publishes it to the shared state.
     */
    fun updateChannels(channelsRaw: ReadableArray) {
        // Channels go out through channelsData, which ChannelListView observes to load logos and
        // redraw.
        state.channelsData.value = parseChannels(channelsRaw)
    }

    private fun parseChannels(array: ReadableArray): ChannelsData {
        val channels = mutableListOf<ProgramLayout>()
        val virtualChannels = mutableListOf<NamedProgramLayout>()
        // ChannelsData holds these same lists, so rows added in the loop below show up in the
        // returned object.
        val channelsData = ChannelsData(channels, virtualChannels)
        for (i in 0 until array.size()) {
            val map = array.getMap(i) ?: continue
            val virtual = map.getBoolean("virtual")
            // Virtual rows are added to both lists. The channels list keeps every row in input
            // order.
            val programLayout:ProgramLayout = if (virtual) NamedProgramLayout() else ProgramLayout()
            // ChannelListView reads top and height as the row's bounds, index for focus, lcn as the
            // number drawn, id as the logo key and pictureUrl as the logo URL.
            programLayout.top = map.getInt("top")
            programLayout.height = map.getInt("height")
            programLayout.name = map.getString("name")
            programLayout.id = map.getString("id")
            programLayout.index = map.getInt("index")
            programLayout.lcn = map.getInt("lcn")
            programLayout.pictureUrl = map.getString("pictureUrl")
            if (programLayout is NamedProgramLayout) {
                programLayout.virtualChannelPictureUrl = map.getString("virtualChannelPictureUrl")
                virtualChannels.add(programLayout)
            }
            channels.add(programLayout)
        }
        return channelsData
    }

    fun applyFontFamily(fontFamilyConfig: ReadableMap) {
        // Both typefaces are built before any setter runs. A failure for either one therefore
        // leaves every child unchanged.
        try {
            val gridFont = fontFamilyConfig.getString("grid")
            val timebarFont = fontFamilyConfig.getString("timebar")
            val gridTypeface = Typeface.createFromAsset(context.assets, "fonts/$gridFont.ttf")
            val timebarTypeface = Typeface.createFromAsset(context.assets, "fonts/$timebarFont.ttf")
            grid.setTypeface(gridTypeface)
            channelList.setTypeface(gridTypeface)
            timeline.setTypeface(timebarTypeface)
        } catch (e: Exception) {
            Log.e("NativeEpg", "Failed to load typefaces for font family config", e)
        }
    }

    /**
     * Centralized event listener for custom view focus changed.
     */
    override fun onFocusChanged(
        gainFocus: Boolean,
        direction: Int,
        previouslyFocusedRect: Rect?
    ) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // Only the grid gets focus state.
        grid.setHasFocus(gainFocus)
    }

    /**
     * Centralized event listener for custom view key events.
     * Delegates to the EPG grid.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Every key goes to the grid, and its result is returned as is.
        return grid.handleKeyDown(keyCode, event)
    }

    /**
     * Positions the child view components (Grid, Timeline, and Channel List).
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val height = b - t

        // Calculate dimensions and offsets based on container bounds
        val gridWidth = width - CHANNEL_COLUMN_WIDTH
        val gridHeight = height - TIMELINE_HEIGHT

        // Height is published before the children are laid out.
        state.layoutHeight.value = height

        // Position components within the container
        grid.layout(CHANNEL_COLUMN_WIDTH, TIMELINE_HEIGHT, width, height)
        // Same bounds as the grid, so the icons line up with the cells.
        gridIcons.layout(CHANNEL_COLUMN_WIDTH, TIMELINE_HEIGHT, width, height)
        channelList.layout(0, TIMELINE_HEIGHT, CHANNEL_COLUMN_WIDTH, height)
        timeline.layout(CHANNEL_COLUMN_WIDTH, 0, width, TIMELINE_HEIGHT)

        // Emit layout dimensions for React Native to inspect
        emitGridLayout(gridWidth, gridHeight)
    }

    /**
     * Serializes and emits the calculated grid layout dimensions to the React Native bridge.
     */
    private fun emitGridLayout(width: Int, height: Int) {
        val params = Arguments.createMap().apply {
            putInt("width", width)
            putInt("height", height)
        }
        eventEmitter.emit(GRID_LAYOUT_EVENT, params)
    }
}
