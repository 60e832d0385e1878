/*
 * Draws the left channel column from the shared EpgState: for each channel in channelsData it
 * paints a number tile showing lcn, then a logo tile beside it, both moved by channelScrollOffset.
 * The init block subscribes to channelIndex and channelsData. A focus change only redraws, while a
 * channel-list change first runs loadMissingLogos. That loader fetches each uncached logo on
 * Dispatchers.IO, then stores the bitmap and invalidates on Main, so onDraw picks it up on the
 * next pass. setColors and setTypeface change the paints and request a redraw.
 */
package com.bratator.react.NativeEpgGrid

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import com.facebook.react.bridge.ReadableMap
import com.bratator.react.NativeEpgGrid.EpgState.ChannelsData
import com.bratator.react.NativeEpgGrid.EpgState.ProgramLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import utils.loadBitmap
import utils.parseColor
import views.EpgBaseView

/**
 * Draws the channel column: number tiles and logos.
 */
class ChannelListView(context: Context, val state:EpgState) :
    EpgBaseView(context) {

    /**
     * The label tile spans x 0 to 160. The logo tile starts after the 10 gap at 170 and ends at
     * 270, inside the 280-wide column that EpgGridView lays this view into.
     */
    companion object {
        private const val TEXT_SIZE = 32f
        private const val CHANNEL_LABEL_WIDTH = 160
        private const val TILE_WIDTH = 100
        private const val LOGO_PADDING = 5f
        private const val TILE_GAP = 10
    }

    /**
     * Keyed by channel id. Entries are never removed here.
     */
    private val bitmapCache = mutableMapOf<String, Bitmap>()

    init {
        // Clears the will-not-draw flag so that onDraw is actually called for this view.
        setWillNotDraw(false)
        state.channelIndex.observe(this) { onFocusIndexChanged(it) }
        state.channelsData.observe(this) { onChannelsChanged(it) }
    }


    private val fillPaint = Paint().apply {
        style = Paint.Style.FILL
    }

    private val focusedPaint = Paint().apply {
        style = Paint.Style.FILL
    }

    private val textPaint = Paint().apply {
        textSize = TEXT_SIZE
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
    }

    private val logoPaint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
    }

    private fun onFocusIndexChanged(index: Int?) {
        invalidate()
    }

    private fun onChannelsChanged(channelsData: ChannelsData?) {
        loadMissingLogos()
        invalidate()
    }

    private fun ProgramLayout.drawTile(
        canvas: Canvas,
        focused: Boolean
    ) {
        drawChannelLabel(canvas, focused)
        drawLogo(canvas, focused)
    }

    private fun ProgramLayout.drawLogo(canvas: Canvas, focused: Boolean){
        // No row is drawn until a scroll offset has been published.
        val offset = state.channelScrollOffset.value ?: return
        val leftX = CHANNEL_LABEL_WIDTH + TILE_GAP
        // The row's top is shifted by channelScrollOffset. For example, top 500 with offset -450
        // gives a top of 50.
        val leftY = top + offset
        val rightX = leftX + TILE_WIDTH
        val rightY = leftY + height

        // Rows wholly above 0 or below the view's bottom are skipped. The qualified height is the
        // view's height, because a bare height here resolves to the row's height on the
        // ProgramLayout receiver.
        if (rightY < 0 || leftY > this@ChannelListView.height) return

        cellRect.left = leftX
        cellRect.top = leftY
        cellRect.right = rightX
        cellRect.bottom = rightY

        val paint = if (focused) focusedPaint else fillPaint
        canvas.drawRect(cellRect, paint)

        val bitmap = bitmapCache[id]
        bitmap?.let {
            clipRect.left = 0
            clipRect.top = 0
            clipRect.right = it.width
            clipRect.bottom = it.height
            // With a 100-wide tile, the logo box is 90 wide and 50.625 high (16:9). A square logo
            // is height-limited and drawn at 50.625×50.625. A 4:1 logo is width-limited and drawn
            // at 90×22.5.
            val maxLogoWidth = cellRect.width() - LOGO_PADDING * 2
            val maxLogoHeight = 9 * maxLogoWidth / 16
            val bitmapAspect = it.width.toFloat() / it.height
            val drawWidth: Float
            val drawHeight: Float
            if (maxLogoWidth / maxLogoHeight > bitmapAspect) {
                drawHeight = maxLogoHeight
                drawWidth = drawHeight * bitmapAspect
            } else {
                drawWidth = maxLogoWidth
                drawHeight = drawWidth / bitmapAspect
            }
            // The logo is centered vertically in the tile and horizontally within the padded box.
            val logoTop = cellRect.top + (cellRect.height() - drawHeight) / 2
            val logoLeft = cellRect.left + LOGO_PADDING + (maxLogoWidth - drawWidth) / 2
            floatBounds.left = logoLeft
            floatBounds.top = logoTop
            floatBounds.right = logoLeft + drawWidth
            floatBounds.bottom = logoTop + drawHeight
            // clipRect covers the whole bitmap, so the full image is scaled into floatBounds.
            canvas.drawBitmap(it, clipRect, floatBounds, logoPaint)
        }
    }

    /**
     * Draws the channel number tile.
     *
     * This draws in the left column.
     */
    private fun ProgramLayout.drawChannelLabel(
        canvas: Canvas,
        focused: Boolean
    ) {
        val offset = state.channelScrollOffset.value ?: return
        val leftX = 0
        val leftY = top + offset
        val rightX = CHANNEL_LABEL_WIDTH
        val rightY = leftY + height

        if (rightY < 0 || leftY > this@ChannelListView.height) return

        bounds.left = leftX
        bounds.top = leftY
        bounds.right = rightX
        bounds.bottom = rightY

        val paint = if (focused) focusedPaint else fillPaint
        canvas.drawRect(bounds, paint)

        // Draw text centered
        val x = leftX + rightX / 2f

        // Baseline at the row middle plus half the text size. For a top of 0 and a height of 100,
        // that is 66.
        val y = leftY + (height / 2 + TEXT_SIZE / 2)
        // The number shown is lcn.
        canvas.drawText(lcn.toString(), x, y, textPaint)
    }

    /**
     * Identifies and queues any channel logos
     * that aren't yet present in the [bitmapCache].
     */
    fun loadMissingLogos() {
        val channels = state.channelsData.value?.channels ?: return
        // Only channels that have a pictureUrl and whose id has no cached bitmap are loaded.
        val missingPrograms = channels.filter { cell ->
            cell.pictureUrl != null && !bitmapCache.containsKey(cell.id)
        }

        missingPrograms.forEach { cell ->
            CoroutineScope(Dispatchers.IO).launch {
                val bmp = loadBitmap(cell.pictureUrl!!)
                withContext(Dispatchers.Main) {
                    bitmapCache[cell.id!!] = bmp
                    invalidate()
                }
            }
        }
    }

    /**
     * Draws every channel tile, highlighting the focused channel.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Partially scrolled rows are clipped to this view's own bounds.
        canvas.clipRect(0, 0, width, height)
        val channels = state.channelsData.value?.channels ?: return

        // drawTile paints the label first and then the logo, so both share the same focused flag.
        channels.forEach {
            // Focus compares index with channelIndex.
            it.drawTile(canvas, it.index == state.channelIndex.value)
        }

    }

    /**
     * Sets the channel tile colors.
     *
     * @param colorMap Serialized dictionary containing specific color states.
     */
    fun setColors(colorMap: ReadableMap) {
        // All three keys are required. A null value throws at the !! below before any paint color
        // changes.
        val unfocusedColor = colorMap.getString("channelTileUnfocusedColor")
        val focusedColor = colorMap.getString("channelTileFocusedColor")
        val textColor = colorMap.getString("channelTileTextColor")
        fillPaint.color = parseColor(unfocusedColor!!)
        focusedPaint.color = parseColor(focusedColor!!)
        textPaint.color = parseColor(textColor!!)
        invalidate()
    }

    /**
     * Only the number text uses this typeface, because logos are bitmaps.
     */
    fun setTypeface(typeface: Typeface) {
        textPaint.typeface = typeface
        invalidate()
    }

}
