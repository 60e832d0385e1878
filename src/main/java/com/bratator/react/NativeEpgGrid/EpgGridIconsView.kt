/*
 * Renders event tags and icons as an overlay on the EPG grid, reading visible events and scroll
 * offsets from the shared EpgState. React Native props arrive through the setters: the tag and
 * icon configs describe each type, and the per-event maps list type names under event ids. onDraw
 * shifts each event by the current offsets, skips off-screen ones, then lays out tags and then
 * icons left to right on one row until space runs out. Tags appear only after a tag config is set,
 * and icons need both a tag config and an icon config.
 */
package com.bratator.react.NativeEpgGrid

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.Log
import androidx.core.graphics.toColorInt
import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGParseException
import com.facebook.react.bridge.ReadableMap
import views.EpgBaseView

/**
 * Draws tags and icons for the visible events and redraws whenever the scroll offset or channel
 * scroll offset in the shared state changes.
 */
class EpgGridIconsView(
    context: Context,
    private val state: EpgState
) : EpgBaseView(context) {
    private val fillPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val tagTextPaint = Paint().apply {
        textSize = TAG_TEXT_SIZE
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
        color = Color.WHITE
    }

    private val iconPaint = Paint().apply {
        textSize = ICON_SIZE
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
        color = Color.WHITE
    }

    /**
     * Stays null if the font asset fails to load, and iconPaint then keeps its default typeface.
     */
    private var iconTypeface: Typeface? = null
    /**
     * Keyed by event id and matched against EpgState.Event.eventId in drawEvent.
     */
    private val tagsByKey = mutableMapOf<String, List<EventTag>>()
    private val iconsByKey = mutableMapOf<String, List<EventIcon>>()

    init {
        // Without clearing this flag Android may skip onDraw for this view.
        setWillNotDraw(false)
        try {
            iconTypeface = Typeface.createFromAsset(context.assets, "fonts/$FONT_NAME.ttf")
            iconPaint.typeface = iconTypeface
        } catch (e: Exception) {
            Log.e("NativeEpgGridIcons", "Failed to load icon font: $FONT_NAME", e)
        }
        // A change to either scroll offset schedules a redraw.
        state.scrollOffset.observe(this) { invalidate() }
        state.channelScrollOffset.observe(this) { invalidate() }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Nothing is drawn until the state has produced events and both offsets.
        val events = state.visibleEvents.value ?: return
        val offsetX = state.scrollOffset.value ?: return
        val offsetY = state.channelScrollOffset.value ?: return

        // Keeps tags and icons of partly visible events inside the view's bounds.
        canvas.clipRect(0, 0, width, height)

        events.forEach { event ->
            drawEvent(event, canvas, offsetX, offsetY)
        }
    }

    /**
     * Offsets are added to the event's grid coordinates, so an event at left 500 with offsetX -300
     * is drawn at x 200.
     */
    private fun drawEvent(event: EpgState.Event, canvas: Canvas, offsetX: Int, offsetY: Int) {
        val left = event.left + offsetX
        val top = event.top + offsetY
        val right = left + event.width
        val bottom = top + event.height

        // Events lying wholly outside the view are skipped, while an edge exactly on the border
        // still counts as visible.
        if (right < 0 || bottom < 0 || left > width || top > height) {
            return
        }

        // Tags start at the visible left edge of the event; stop drawing once one no longer fits
        val tagConfigs = this.tagConfigs ?: return
        val tags = tagsByKey[event.eventId]
        // An event scrolled partly off the left edge starts its row at the view edge: left -40
        // gives 0 + 20 = 20.
        var nextLeft = left.coerceAtLeast(0) + TAG_LEFT_PADDING
        if (tags != null) {
            for (tag in tags) {
                // Tag types with no config are skipped and take no space.
                val config = tagConfigs[tag.type] ?: continue

                val textY = top + TAG_OFFSET_Y
                val measuredWidth = tagTextPaint.measureText(config.text)
                // Text measuring 30 px gives 30 + 22 = 52, which is raised to the 70 minimum.
                val tagWidth = (measuredWidth + TAG_TEXT_PADDING * 2).coerceAtLeast(TAG_MIN_WIDTH)

                val tagRight = nextLeft + tagWidth
                // Returning here also drops every later tag and all icons for this event; with
                // nextLeft 20 and width 70, the right edge must be at least 110.
                if (tagRight + TAG_GAP > right) {
                    return
                }

                // The tag box spans top+65 to top+95, the same band the icons use.
                val tagBottom = textY + TAG_HEIGHT
                fillPaint.color = config.backgroundColor
                canvas.drawRoundRect(nextLeft, textY, tagRight, tagBottom, TAG_CORNER_RADIUS, TAG_CORNER_RADIUS, fillPaint)
                tagTextPaint.color = config.textColor
                // The text is center-aligned, so x is the tag's midpoint, and the baseline sits at
                // top+88.
                canvas.drawText(config.text, tagWidth / 2 + nextLeft, textY + TAG_TEXT_SIZE + TEXT_BASELINE_OFFSET, tagTextPaint)

                nextLeft += tagWidth + TAG_GAP
            }
        }

        // Icons follow the tags on the same row
        val iconConfigs = this.iconConfigs ?: return
        // Events with no icon list stop after their tags.
        val icons = iconsByKey[event.eventId] ?: return

        for (icon in icons) {
            val config = iconConfigs[icon.type] ?: continue

            val iconY = top + ICON_OFFSET_Y

            // Each icon needs its 30 px plus the 20 px gap before the event's right edge.
            if (nextLeft + ICON_SIZE + ICON_GAP > right) {
                return
            }

            when (config) {
                is IconConfig.FontIconConfig -> {
                    iconPaint.color = config.color
                    // The glyph is a code point, and toChars yields a surrogate pair for values
                    // above the BMP.
                    canvas.drawText(
                        String(Character.toChars(config.glyph)),
                        ICON_SIZE / 2 + nextLeft,
                        iconY + ICON_SIZE,
                        iconPaint
                    )
                }
                is IconConfig.SvgIconConfig -> {
                    // the document is parsed and sized when the config is created
                    val bounds = RectF(nextLeft, iconY, nextLeft + ICON_SIZE, iconY + ICON_SIZE)
                    config.document.renderToCanvas(canvas, bounds)
                }
            }

            nextLeft += ICON_SIZE + ICON_GAP
        }
    }

    /**
     * Created on the first config call; while tagConfigs is null, drawEvent draws neither tags nor
     * icons.
     */
    private var tagConfigs: MutableMap<String, EventTagConfig>? = null
    private var iconConfigs: MutableMap<String, IconConfig>? = null

    /**
     * Merges into iconsByKey, replacing the lists of the listed event ids and keeping all others.
     * Each value must be a list of type-name strings, or the casts throw.
     */
    fun setEventIcons(iconsRaw: ReadableMap) {
        val map = iconsRaw.toHashMap()
        map.forEach { (key, value) ->
            val iconArray = value as ArrayList<*>
            iconsByKey[key] = iconArray.map { EventIcon(type = it as String) }
        }

        invalidate()
    }

    /**
     * Same merge rule as setEventIcons, applied to tagsByKey.
     */
    fun setEventTags(tagsRaw: ReadableMap) {
        val map = tagsRaw.toHashMap()
        map.forEach { (key, value) ->
            val tagArray = value as ArrayList<*>
            tagsByKey[key] = tagArray.map { EventTag(type = it as String) }
        }

        invalidate()
    }

    /**
     * Empties the map without requesting a redraw.
     */
    fun clearEventIcons() {
        iconsByKey.clear()
    }

    fun clearEventTags() {
        tagsByKey.clear()
    }

    /**
     * Entries with a numeric glyph become font icons, with white as the default color; any other
     * entry must carry an svg string. A type whose SVG fails to parse keeps whatever config it had
     * before.
     */
    fun setIconConfig(config: ReadableMap) {
        val configMap = config.toHashMap()
        iconConfigs = iconConfigs ?: mutableMapOf()

        configMap.forEach { (type, value) ->
            @Suppress("UNCHECKED_CAST")
            val valueMap = value as HashMap<String, Any>

            // Bridge numbers arrive as Double, hence the cast before toInt.
            val glyph = valueMap["glyph"] as Double?
            if (glyph != null) {
                iconConfigs!![type] = IconConfig.FontIconConfig(
                    color = (valueMap["color"] as String?)?.toColorInt() ?: Color.WHITE,
                    glyph = glyph.toInt()
                )
                return@forEach
            }

            val svgString = valueMap["svg"] as String
            try {
                iconConfigs!![type] = IconConfig.SvgIconConfig(svgString)
            } catch (e: SVGParseException) {
                Log.e("NativeEpgGridIcons", "Failed to parse SVG string for icon type $type", e)
            }
        }

        invalidate()
    }

    /**
     * text is required, and missing colors default to white text on a transparent background; a
     * color string that toColorInt cannot parse throws.
     */
    fun setTagConfig(config: ReadableMap) {
        val tagConfigMap = config.toHashMap()
        tagConfigs = tagConfigs ?: mutableMapOf()

        tagConfigMap.forEach { (type, value) ->
            @Suppress("UNCHECKED_CAST")
            val tagConfig = value as HashMap<String, Any>
            tagConfigs!![type] = EventTagConfig(
                text = tagConfig["text"]!!.toString(),
                textColor = tagConfig["textColor"]?.toString()?.toColorInt() ?: Color.WHITE,
                backgroundColor = tagConfig["backgroundColor"]?.toString()?.toColorInt() ?: Color.TRANSPARENT
            )
        }

        invalidate()
    }

    fun getState() = state

    private data class EventTag(
        val type: String
    )

    private data class EventTagConfig(
        val text: String,
        val textColor: Int,
        val backgroundColor: Int
    )

    private data class EventIcon(
        val type: String
    )

    private sealed class IconConfig {
        data class FontIconConfig(
            val color: Int,
            val glyph: Int
        ) : IconConfig()

        data class SvgIconConfig(
            val svgString: String
        ) : IconConfig() {
            /**
             * Parsing happens at construction, so SVGParseException surfaces in setIconConfig, and
             * the document is sized to the 30 px icon box.
             */
            val document: SVG = SVG.getFromString(svgString).apply {
                setDocumentWidth(getIconSize())
                setDocumentHeight(getIconSize())
            }
        }
    }

    companion object {
        /**
         * Sizes are in canvas pixels; tags and icons share offset 65 and height 30 so they line up
         * on one row.
         */
        private const val TAG_HEIGHT = 30f
        private const val TAG_OFFSET_Y = 65f
        private const val TAG_LEFT_PADDING = 20f
        private const val TAG_GAP = 20f
        private const val TAG_TEXT_PADDING = 11f
        private const val TEXT_BASELINE_OFFSET = 5f
        private const val TAG_TEXT_SIZE = 18f
        private const val TAG_CORNER_RADIUS = 15f
        private const val TAG_MIN_WIDTH = 70f
        private const val ICON_SIZE = 30f
        private const val ICON_GAP = 20f
        private const val ICON_OFFSET_Y = 65f
        private const val FONT_NAME = "nitro"

        /**
         * Lets SvgIconConfig size parsed documents to the icon box.
         */
        fun getIconSize(): Float {
            return ICON_SIZE
        }
    }
}
