package views

import android.content.Context
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * Base of the EPG grid's views: a ViewGroup that is its own LifecycleOwner. The lifecycle is
 * STARTED while the view is attached to a window and CREATED otherwise, so LiveData observers
 * registered with the view run only while it is shown, and again after React Native re-attaches it.
 * It is DESTROYED once React Native drops the view.
 */
open class EpgBaseView(context: Context) : ViewGroup(context), LifecycleOwner {
    private val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.CREATED }

    override val lifecycle: Lifecycle
        get() = registry

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        registry.currentState = Lifecycle.State.STARTED
    }

    override fun onDetachedFromWindow() {
        registry.currentState = Lifecycle.State.CREATED
        super.onDetachedFromWindow()
    }

    /**
     * Ends the lifecycle once React Native drops the view; it is not attached again.
     */
    fun destroy() {
        registry.currentState = Lifecycle.State.DESTROYED
    }

    /**
     * Children fill this view unless a subclass places them itself.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            getChildAt(i).layout(0, 0, r - l, b - t)
        }
    }
}
