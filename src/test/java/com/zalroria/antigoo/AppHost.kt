/*
 * run sets the server addresses, restores the saved install, builds one service and MainActivity,
 * then loops about every 100 ms: it delivers one started service and one started activity, fires
 * due alarms, advances the main looper, reprints the screen when it changed and applies at most
 * one typed line. Standard input is read on its own thread into commands, so the loop never waits
 * on it. Leaving the loop by quit or the host.seconds limit writes the signature and the database
 * back to target/host.
 */
package com.zalroria.antigoo

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.preference.PreferenceManager
import com.zalroria.antigoo.Services.CloudPushServices
import com.zalroria.antigoo.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue

/**
 * The app's host for start.sh, not a test: Robolectric plays the device. It launches MainActivity,
 * hands every started service intent to one CloudPushServices and every started activity of the
 * app to that activity, fires alarms when due, keeps the main looper running, prints what the
 * list, the heads-up, the notifications and dialogs show as it changes, and takes the user's taps
 * from standard input. The install (its signature and its database) is kept in target/host
 * between runs.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    private val app = RuntimeEnvironment.getApplication()
    private val install = File("target/host")
    /**
     * Filled by the input thread and drained by the loop one line per pass; the blocking queue
     * lets both threads share it.
     */
    private val commands = LinkedBlockingQueue<String>()
    private lateinit var service: CloudPushServices
    /**
     * The last printed screen text; show prints only when the new text differs from it.
     */
    private var shown = ""

    @Test
    fun run() {
        // Given as system properties; a host.seconds of 0 or less runs until quit.
        val server = System.getProperty("push.server", "http://127.0.0.1:3210")
        val seconds = System.getProperty("host.seconds", "0").toLong()
        val signature = File(install, "signature")
        install.mkdirs()
        // All three addresses point at one server: the notify address gets a trailing slash and
        // updates live under /update. A saved signature goes back in as drm_key, so the server
        // sees the same device as last run, and commit writes before the service reads anything.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("conf-push-server", server)
            .putString("conf-notify-server", "$server/")
            .putString("conf-update-server", "$server/update")
            .apply { if (signature.exists()) putString("drm_key", signature.readText()) }
            .commit()
        val database = File(install, "services")
        // The saved database replaces the app's services database before anything opens it; mkdirs
        // makes sure its folder exists first.
        if (database.exists()) database.copyTo(app.getDatabasePath("services").apply { parentFile!!.mkdirs() }, true)
        // Built by hand, so Android never calls onStartCommand on it; the loop below does that for
        // every start intent.
        service = Robolectric.buildService(CloudPushServices::class.java).create().get()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("app started on $server; type: tap N | delete N | open N | ok | quit")
        // readLine gives null at end of input, which ends the sequence and the thread; as a daemon
        // it doesn't keep the JVM alive after the loop ends.
        Thread {
            generateSequence { readLine() }.forEach { commands.put(it.trim()) }
        }.apply { isDaemon = true }.start()

        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Example: host.seconds=60 puts the end 60000 ms after now.
        val end = if (seconds > 0) System.currentTimeMillis() + seconds * 1000 else Long.MAX_VALUE
        var id = 0
        while (System.currentTimeMillis() < end) {
            // ++id gives each delivered start its own start id: 1, 2, 3 and so on.
            val shadowApp = shadowOf(app)
            shadowApp.nextStartedService?.let {
                println("service <- ${it.action ?: "start"}")
                service.onStartCommand(it, 0, ++id)
            }
            shadowApp.nextStartedActivity?.let { launch(it) }
            // Alarms are fired by hand here: any alarm whose trigger time is at or before now is
            // fired in this pass.
            alarms.scheduledAlarms.filter { it.triggerAtTime <= System.currentTimeMillis() }.forEach { alarms.fireAlarm(it) }
            // The main looper's clock moves on with the real one, so delayed work runs in time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            show(main)
            val command = commands.poll()
            // quit leaves the loop so the saving steps below still run; a null poll means no input
            // in this pass.
            if (command == "quit") break
            if (command != null) command(command)
            Thread.sleep(100)
        }
        // The drm_key in use at the end is saved so the next run presents the same signature.
        signature.writeText(PreferenceManager.getDefaultSharedPreferences(app).getString("drm_key", "")!!)
        service.onDestroy()
        app.getDatabasePath("services").copyTo(database, true)
    }

    private fun launch(intent: Intent) {
        val name = intent.component?.className
        // Only the app's own activities are built, with the intent they were started with;
        // anything else, such as a link to view, is just printed with its data.
        if (name != null && name.startsWith(app.packageName)) {
            println("activity <- ${name.substringAfterLast('.')} ${intent.action ?: ""}")
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(Class.forName(name) as Class<android.app.Activity>, intent).setup()
        } else println("opens ${intent.dataString}")
    }

    private fun command(line: String) {
        val words = line.split(" ")
        // If there is no dialog, ok falls through: words[1] is missing, so no notification id
        // matches, pending stays null and nothing to ok is printed.
        val dialog = ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog
        if (words[0] == "ok" && dialog != null) {
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            return
        }
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The second word picks the notification by id. For example, tap 3 takes notification 3's
        // content intent, and delete 3 takes its action titled delete, in any case.
        val notification = manager.activeNotifications.find { it.id == words.getOrNull(1)?.toIntOrNull() }?.notification
        val pending = if (words[0] == "tap") notification?.contentIntent
            else notification?.actions?.find { it.title.toString().equals(words[0], true) }?.actionIntent
        // send fires the intent as a tap would; any service or activity it starts is picked up by
        // a later loop pass.
        if (pending == null) println("nothing to $line") else pending.send()
    }

    private fun show(main: MainActivity) {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The screen becomes text lines: the list items, the heads-up when visible, the active
        // notifications in id order with their action titles, and a showing dialog.
        val lines = ArrayList<String>()
        main.dataAdaptor.mDataset.forEach { lines += "  list: ${it.optString("title")} | ${it.optString("text")} (type ${it.optInt("type")})" }
        if (main.bindingLayout.inAppHeapup.visibility == View.VISIBLE)
            lines += "  heads-up: ${main.bindingLayout.inAppHeapupTitle.text} | ${main.bindingLayout.inAppHeapupData.text}"
        manager.activeNotifications.sortedBy { it.id }.forEach { n ->
            val extras = n.notification.extras
            val actions = n.notification.actions?.joinToString { it.title } ?: ""
            lines += "  notification ${n.id}: ${extras.getCharSequence(Notification.EXTRA_TITLE)} | " +
                "${extras.getCharSequence(Notification.EXTRA_TEXT)} [$actions]"
        }
        (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.takeIf { it.isShowing }?.let {
            lines += "  dialog: ${shadowOf(it).title} (ok to accept)"
        }
        val now = lines.joinToString("\n")
        // Printing only changes keeps a loop that runs about ten times a second from flooding the
        // output.
        if (now != shown) {
            shown = now
            println("screen:\n$now")
        }
    }
}
