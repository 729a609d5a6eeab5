/*
 * Turns a broadcast carrying the status-query action into a get-status start command for
 * CloudPushServices. Broadcasts with any other action are ignored.
 */
package com.zalroria.antigoo.Receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.zalroria.antigoo.Services.CloudPushServices

class StatusQueryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if ("zalroria-push-status-get-state" == intent.action) {
            val serviceIntent = Intent(context, CloudPushServices::class.java)
            serviceIntent.action = "act.arm_iot.get_status"
            context.startService(serviceIntent)
        }
    }
}
