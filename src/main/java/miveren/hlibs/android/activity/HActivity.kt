/*
 * Base activity with small helpers: a small-screen check, system bar sizes read by name from the
 * platform's dimension resources, visibility toggles, delayed main-thread work, and two
 * RecyclerView extensions that pad the list and report scroll direction.
 */
package miveren.hlibs.android.activity

import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

open class HActivity : AppCompatActivity() {

    fun isSmallDisplay(): Boolean =
        (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL

    fun getNavigationBarHeight(): Int = systemDimension("navigation_bar_height")

    /**
     * A missing resource gives id 0, so the size falls back to 0 pixels instead of throwing.
     */
    private fun systemDimension(name: String): Int {
        val id = resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    fun hide(view: View) {
        view.visibility = View.GONE
    }

    fun show(view: View) {
        view.visibility = View.VISIBLE
    }

    /**
     * The Handler is bound to the main looper, so the block runs on the UI thread after ms
     * milliseconds even when posted from another thread.
     */
    fun postDelayed(ms: Long, block: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed(block, ms)
    }

    /** Keeps the list clear of the status bar above and of the app bar and navigation bar below. */
    fun RecyclerView.notificationPadding() {
        val value = TypedValue()
        // If the theme doesn't resolve actionBarSize, the bottom padding is only the navigation
        // bar height.
        val barHeight = if (theme.resolveAttribute(android.R.attr.actionBarSize, value, true))
            TypedValue.complexToDimensionPixelSize(value.data, resources.displayMetrics) else 0
        clipToPadding = false
        setPadding(0, systemDimension("status_bar_height"), 0, barHeight + getNavigationBarHeight())
    }

    /** Scrolling down calls onHide, scrolling up onShow. */
    fun RecyclerView.bindScroll(onHide: () -> Unit, onShow: () -> Unit) {
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // dy of 0 calls neither callback.
                if (dy > 0) onHide() else if (dy < 0) onShow()
            }
        })
    }
}
