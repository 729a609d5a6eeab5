/*
 * BroadcastReceiver that hands each received intent, possibly null, to its lambda.
 */
package miveren.hlibs.android.simple

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class LazyBroadcast(private val onIntent: (Intent?) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) = onIntent(intent)
}
