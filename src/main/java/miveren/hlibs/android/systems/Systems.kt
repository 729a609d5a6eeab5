package miveren.hlibs.android.systems

import android.os.Build

object Systems {
    /** The time in whole seconds. */
    fun getIntTimeSpan(): Int = (System.currentTimeMillis() / 1000).toInt()

    fun isOS10(): Boolean = Build.VERSION.SDK_INT == Build.VERSION_CODES.Q
}
