/*
 * Finds the main screen's views once, when the binding is built, and keeps them as fields, so
 * callers reach the toolbar, app bar, list, floating button and heads-up panel without looking
 * them up again. inflate builds the layout without a parent and casts its root to
 * CoordinatorLayout, so a layout with any other root type fails there with a ClassCastException.
 */
package com.zalroria.antigoo.databinding

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton

import com.zalroria.antigoo.R

/** What view binding generates from res/layout/activity_main.xml; no generator runs in this build. */
class ActivityMainBinding private constructor(val root: CoordinatorLayout) {
    /**
     * Each lookup runs in the constructor, so every id must be in the layout before the fields are
     * used.
     */
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val appBar: AppBarLayout = root.findViewById(R.id.app_bar)
    val recyclerView: RecyclerView = root.findViewById(R.id.recycler_view)
    val btnFab: FloatingActionButton = root.findViewById(R.id.btn_fab)
    val inAppHeapup: LinearLayout = root.findViewById(R.id.in_app_heapup)
    val inAppHeapupTitle: TextView = root.findViewById(R.id.in_app_heapup_title)
    val inAppHeapupData: TextView = root.findViewById(R.id.in_app_heapup_data)
    val inAppHeapupImage: ImageView = root.findViewById(R.id.in_app_heapup_image)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as CoordinatorLayout)
    }
}
