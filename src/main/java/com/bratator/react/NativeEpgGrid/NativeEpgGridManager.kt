/*
 * Exposes EpgGridView to React Native as a view. JS props are routed to the matching part of the
 * view: its state, grid, timeline, channelList or gridIcons. getCommandsMap gives JS names for
 * numeric command ids. JS then sends those ids back as strings, and receiveCommand parses and
 * dispatches them. Five direct event names are exported, each registered under its own name.
 */
package com.bratator.react.NativeEpgGrid

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp

class NativeEpgGridManager : ViewGroupManager<EpgGridView>() {
  /**
   * The view name is the module's name, so the view and the module share one name.
   */
  override fun getName(): String = NativeEpgGridModule.getModuleName()

  /**
   * Every event maps to a "registrationName" equal to itself, so JS subscribes to the native event
   * name unchanged. For example, GRID_LAYOUT_EVENT maps to a map holding "registrationName" set to
   * GRID_LAYOUT_EVENT.
   */
  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any?> {
    val eventNames = arrayOf(
      EpgEventGridView.EventKeys.eventFocus(),
      EpgEventGridView.EventKeys.virtualChannelFocus(),
      EpgEventGridView.EventKeys.gridMove(),
      EpgEventGridView.EventKeys.gridPress(),
      EpgGridView.GRID_LAYOUT_EVENT
    )

    return eventNames.associateWith {
      mutableMapOf<String, Any?>("registrationName" to it)
    }
  }

  /**
   * These ids must match the constants that receiveCommand compares against.
   */
  override fun getCommandsMap(): Map<String, Int> = mapOf(
    "requestTVFocus" to COMMAND_REQUEST_TV_FOCUS,
    "focusDate" to COMMAND_FOCUS_DATE,
    "focusChannelIndex" to COMMAND_FOCUS_CHANNEL_INDEX,
    "pushChunk" to COMMAND_PUSH_CHUNK,
    "deleteAllChunks" to COMMAND_DELETE_ALL_CHUNKS,
    "pushTags" to COMMAND_PUSH_TAGS,
    "pushIcons" to COMMAND_PUSH_ICONS,
    "resetTags" to COMMAND_RESET_TAGS,
    "resetIcons" to COMMAND_RESET_ICONS
  )

  @ReactProp(name = "initialFocusedDate")
  fun setInitialFocusedDate(
    view: EpgGridView,
    initialFocusedLeftEdge: Double
  ) {
    // Writes the same state.scrollTime that the focusDate command sets, so the prop and the
    // command move the same position.
    view.state.scrollTime.value = initialFocusedLeftEdge
  }

  @ReactProp(name = "initialFocusedChannelIndex")
  fun setInitialFocusedChannelIndex(
    view: EpgGridView,
    initialFocusedChannelIndex: Int
  ) {
    view.state.selectedChannelIndex.value = initialFocusedChannelIndex
  }

  @ReactProp(name = "active")
  fun setActive(
    view: EpgGridView,
    active: Boolean
  ) {
    view.state.timerEnabled.value = active
  }

  @ReactProp(name = "originDate")
  fun setOriginDate(
    view: EpgGridView,
    originDate: Double
  ) {
    // The grid and the timeline are given the same origin so their time axes line up.
    view.grid.originDate = originDate
    view.timeline.originDate = originDate
  }

  @ReactProp(name = "fontFamilyConfig")
  fun setFontFamilyConfig(
    view: EpgGridView,
    fontFamilyConfig: ReadableMap
  ) {
    view.applyFontFamily(fontFamilyConfig)
  }

  @ReactProp(name = "timelineConfig")
  fun setTimelineConfig(
    view: EpgGridView,
    timelineConfig: ReadableMap
  ) {
    view.timeline.setTimelineConfig(timelineConfig)
  }

  @ReactProp(name = "tagsConfig")
  fun setTagsConfig(
    view: EpgGridView,
    tagsConfig: ReadableMap
  ) {
    view.gridIcons.setTagConfig(tagsConfig)
  }

  @ReactProp(name = "iconsConfig")
  fun setIconsConfig(
    view: EpgGridView,
    iconsConfig: ReadableMap
  ) {
    view.gridIcons.setIconConfig(iconsConfig)
  }

  @ReactProp(name = "epgLimits")
  fun setEpgLimits(
    view: EpgGridView,
    epgLimits: ReadableMap
  ) {
    view.grid.setEpgLimits(epgLimits)
  }

  @ReactProp(name = "colors")
  fun setColors(
    view: EpgGridView,
    colors: ReadableMap
  ) {
    // One colors map is passed to all three parts, and each part picks the keys it uses.
    view.timeline.setColors(colors)
    view.grid.setColors(colors)
    view.channelList.setColors(colors)
  }

  @ReactProp(name = "gridContentHeight")
  fun setGridContentHeight(view: EpgGridView, contentHeight: Int) {
    view.grid.contentHeight = contentHeight
  }

  @ReactProp(name = "gridContentWidth")
  fun setGridContentWidth(view: EpgGridView, contentWidth: Int) {
    view.grid.contentWidth = contentWidth
  }

  @ReactProp(name = "channels")
  fun setChannels(view: EpgGridView, channels: ReadableArray) {
    // The view receives the channel data first, then the grid's count is set from the array size.
    // A 120-element array gives channelsCount 120.
    view.updateChannels(channels)
    view.grid.channelsCount = channels.size()
  }

  override fun createViewInstance(context: ThemedReactContext): EpgGridView {
    return EpgGridView(context)
  }

  /**
   * A grid that JS unmounts ends its lifecycle, which stops its state's timer.
   */
  override fun onDropViewInstance(view: EpgGridView) {
    super.onDropViewInstance(view)
    view.destroy()
  }

  override fun receiveCommand(
    root: EpgGridView,
    commandIdStr: String?,
    args: ReadableArray?
  ) {
    // A string such as "423" becomes 423. A null string becomes null, which matches no branch and
    // falls through to super. A non-numeric string throws NumberFormatException.
    val commandId = commandIdStr?.toInt()

    when {
      commandId == COMMAND_REQUEST_TV_FOCUS -> {
        // requestFocus has no effect on a view that cannot take focus, so focus is enabled in both
        // modes before the request.
        root.isFocusable = true
        root.isFocusableInTouchMode = true
        root.requestFocus()
      }

      commandId == COMMAND_FOCUS_DATE -> {
        // Every command that takes arguments returns silently when args is null. Only the first
        // argument is read.
        if (args == null) {
          return
        }
        val dateStartInMillis = args.getDouble(0)
        root.state.scrollTime.value = dateStartInMillis
      }

      commandId == COMMAND_FOCUS_CHANNEL_INDEX -> {
        if (args == null) {
          return
        }
        val channelIndex = args.getInt(0)
        root.state.selectedChannelIndex.value = channelIndex
      }

      commandId == COMMAND_PUSH_CHUNK -> {
        if (args == null) {
          return
        }

        // A null map at index 0 ends the command without changes.
        val chunk = args.getMap(0) ?: return
        root.updateEvents(chunk)
      }

      commandId == COMMAND_DELETE_ALL_CHUNKS -> {
        // Clears the state and the grid's focused event together, so no focus is left pointing at
        // removed events.
        root.state.reset()
        root.grid.clearFocusedEvent()
      }

      commandId == COMMAND_PUSH_TAGS -> {
        if (args == null) {
          return
        }

        val chunk = args.getMap(0) ?: return
        root.gridIcons.setEventTags(chunk)
      }

      commandId == COMMAND_PUSH_ICONS -> {
        if (args == null) {
          return
        }

        val chunk = args.getMap(0) ?: return
        root.gridIcons.setEventIcons(chunk)
      }

      commandId == COMMAND_RESET_TAGS -> {
        root.gridIcons.clearEventTags()
      }

      commandId == COMMAND_RESET_ICONS -> {
        root.gridIcons.clearEventIcons()
      }

      else -> super.receiveCommand(root, commandIdStr, args)
    }
  }

  /**
   * Distinct ids that getCommandsMap publishes and receiveCommand matches.
   */
  companion object {
    private const val COMMAND_REQUEST_TV_FOCUS = 420
    private const val COMMAND_FOCUS_DATE = 421
    private const val COMMAND_FOCUS_CHANNEL_INDEX = 422
    private const val COMMAND_PUSH_CHUNK = 423
    private const val COMMAND_DELETE_ALL_CHUNKS = 424
    private const val COMMAND_PUSH_TAGS = 425
    private const val COMMAND_PUSH_ICONS = 426
    private const val COMMAND_RESET_TAGS = 427
    private const val COMMAND_RESET_ICONS = 428
  }
}
