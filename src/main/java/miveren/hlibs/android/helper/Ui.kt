package miveren.hlibs.android.helper

import android.os.Handler
import android.os.Looper

object Ui {
    /** Runs the block on the main thread. */
    fun r(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
