/*
 * Handles notification taps without showing a screen of its own. It reads the notification id,
 * message id and target URL from the launching intent. For the dismiss action, it asks the notify
 * server to delete the message, then cancels the local notification and opens the target. For the
 * plain view action, it opens the target directly. It then finishes.
 */
package com.zalroria.antigoo.ui

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.preference.PreferenceManager

import com.zalroria.antigoo.Services.CloudPushServices

import miveren.hlibs.android.Web
import miveren.hlibs.android.activity.HActivity
import miveren.hlibs.android.helper.Ui
import miveren.hlibs.android.inet.Browser

class LaunchActivity : HActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent != null) {
            // A value of 0 means no notification id was passed, and the cancel step below is then
            // skipped.
            val notifyId = intent.getIntExtra("notifyId", 0)
            val id = intent.getStringExtra("id") ?: ""
            val target = intent.getStringExtra("target") ?: ""
            // The server base URL comes from the conf-notify-server preference, falling back to a
            // default. The id is appended as the delete command's query parameter, so a missing id
            // is sent as an empty string.
            if (intent.action == CloudPushServices.ACT_VIEW_DISMISS) {
                // Tell the server to delete the notification, then dismiss it locally and open the target
                Web(PreferenceManager.getDefaultSharedPreferences(this).getString("conf-notify-server", "https://notify.pushhub.example/") + "?cmd=delete&id=" + id).addHeader("api", "true")
                    .GET {
                        Ui.r {
                            if (notifyId != 0) {
                                val mNotificationManager =
                                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                                mNotificationManager.cancel(notifyId)
                            }
                            Browser.startTab(this@LaunchActivity, target)
                        }
                    }
            } else if (intent.action == CloudPushServices.ACT_VIEW) {
                Browser.startTab(this, target)
            }
        }
        // Reached on every path, including intents that carry neither action.
        finish()
    }
}
