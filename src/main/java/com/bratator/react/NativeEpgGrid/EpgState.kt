/*
 * Keeps the shared state of an EPG grid as LiveData fields that views observe, tied to one
 * LifecycleOwner. Observers registered in init copy selectedChannelIndex into channelIndex and
 * scrollTime into committedScrollTime, so those copies follow only while the owner is active.
 * timerEnabled starts true and drives a Timer that posts currentTime once a minute until it is
 * disabled or the owner reaches ON_DESTROY. addEvents gathers events into a set and republishes
 * them as visibleEvents, and reset re-syncs the copied values and empties that set.
 */
package com.bratator.react.NativeEpgGrid

import android.graphics.Rect
import android.graphics.RectF
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.Timer
import java.util.TimerTask
import kotlin.jvm.internal.FunctionAdapter

class EpgState(private val lifecycleOwner: LifecycleOwner) {
    val scrollOffset = MutableLiveData<Int>()
    val channelScrollOffset = MutableLiveData<Int>()
    val channelIndex = MutableLiveData<Int>()
    val selectedChannelIndex = MutableLiveData<Int>()
    val committedScrollTime = MutableLiveData<Double>()
    val scrollTime = MutableLiveData<Double>()
    val layoutHeight = MutableLiveData<Int>()
    val visibleEvents = MutableLiveData<List<Event>>()
    val channelsData = MutableLiveData<ChannelsData?>()
    val timerEnabled = MutableLiveData<Boolean>(true)
    val currentTime = MutableLiveData<Double>(System.currentTimeMillis().toDouble())

    /**
     * A set, so an event equal to one already loaded (same constructor fields) is stored once;
     * rect plays no part in that equality.
     */
    private val loadedEvents = mutableSetOf<Event>()

    /**
     * Non-null only while enabled; every enable cancels the previous Timer first, so this path
     * leaves at most one running.
     */
    private var timer: Timer? = null

    init {
        selectedChannelIndex.observe(lifecycleOwner, FunctionObserver(handler = ::onChannelIndexChanged))
        scrollTime.observe(lifecycleOwner, FunctionObserver(handler = ::onScrollTimeChanged))
        // timerEnabled already holds true, so LiveData delivers that value when the owner becomes
        // active, and the timer starts without any explicit call.
        timerEnabled.observe(lifecycleOwner, FunctionObserver(handler = ::onTimerToggled))
        // The timer ends with the owner.
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) onTimerToggled(false)
        })
    }

    private fun onChannelIndexChanged(index: Int) {
        channelIndex.value = index
    }

    private fun onScrollTimeChanged(time: Double) {
        committedScrollTime.value = time
    }

    // While enabled, refreshes currentTime once a minute.
    private fun onTimerToggled(enabled: Boolean) {
        if (enabled) {
            // Cancelling first keeps two enables in a row from leaving an older timer thread still
            // posting times.
            timer?.cancel()
            Timer().also {
                timer = it
                // Fixed-delay scheduling: the first run is immediate (delay 0), and each later run
                // starts 60000 ms after the previous run.
                it.schedule(
                    CurrentTimeUpdater(this),
                    0L,
                    60000
                )
            }
        } else {
            timer?.cancel()
            timer = null
        }
    }

    fun addEvents(events: List<Event>) {
        loadedEvents.addAll(events)
        // Publishes a copy, so later changes to the set do not alter a list that observers already
        // hold; the order is the set's insertion order. setValue must be called on the main
        // thread.
        visibleEvents.value = loadedEvents.toList()
    }

    fun reset() {
        // Copies the values directly because the init observers copy only on a change; the result
        // is null if nothing was ever selected or scrolled.
        channelIndex.value = selectedChannelIndex.value
        committedScrollTime.value = scrollTime.value
        loadedEvents.clear()
        visibleEvents.value = loadedEvents.toList()
    }

    /**
     * Wraps a function reference as an Observer; equals and hashCode compare the wrapped function,
     * so two wrappers around an equal reference count as the same observer.
     */
    private class FunctionObserver<T>(private val handler: (T) -> Unit) :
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

    /**
     * Holds the state, and each timer tick replaces currentTime with the wall clock in
     * milliseconds.
     */
    class CurrentTimeUpdater(private val epgState: EpgState) : TimerTask() {
        override fun run() {
            // Runs on the timer thread, so the value is posted.
            epgState.currentTime.postValue(System.currentTimeMillis().toDouble())
        }
    }

    data class ChannelsData(val channels: List<ProgramLayout>, val virtualChannels: List<NamedProgramLayout>)

    data class Event(
        val startTime: Double,
        val endTime: Double,
        val left: Int,
        val width: Int,
        val top: Int,
        val height: Int,
        val name: String?,
        val eventId: String?,
        val channelIndex: Int,
        val unavailable: Boolean
    ) {
        /**
         * Declared in the body, so rect is left out of the data class's equals, hashCode,
         * toString and copy.
         */
        val rect: Rect = Rect()
    }


    /**
     * Mutable layout holder whose Rect and RectF fields are val instances, so they are changed in
     * place rather than reassigned.
     */
    open class ProgramLayout {
        var top: Int = 0
        var height: Int = 0
        var name: String? = null
        var id: String? = null
        var index: Int = 0
        var lcn: Int = 0
        var pictureUrl: String? = null
        val bounds: Rect = Rect()
        val cellRect: Rect = Rect()
        val clipRect: Rect = Rect()
        val floatBounds: RectF = RectF()
    }

    class NamedProgramLayout : ProgramLayout() {
        val logoSourceRect: Rect = Rect()
        val logoRect: RectF = RectF()
        var virtualChannelPictureUrl: String? = null
    }
}
