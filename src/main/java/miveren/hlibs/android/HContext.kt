package miveren.hlibs.android

import android.content.Context
import android.content.Intent
import android.os.Build

object HContext {
    /** Starts a service that may run while the app is in the background. */
    fun startBackgroudService(context: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
    }
}
