/*
 * Shows FragmentSettings as the whole screen content.
 */
package com.zalroria.antigoo.ui

import android.os.Bundle

import miveren.hlibs.android.activity.HActivity

class ActivitySettings : HActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity gets its fragment back from the saved state, so adding another
        // would stack a second copy.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().replace(android.R.id.content, FragmentSettings()).commit()
    }
}
