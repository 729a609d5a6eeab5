/*
 * Drives the app's screens against the push server: the settings switches, notification taps
 * through LaunchActivity, the main list, the heads-up, clearing, scrolling, the menu, hidden mode
 * and the update prompt. Live pushes are imitated by broadcasting the intent the service sends, so
 * most tests need no service; the rest use connect or createService. The assertions read what
 * Robolectric records: started activities and services, active notifications, view visibility and
 * the newest dialog.
 */
package com.zalroria.antigoo

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.app.NotificationCompat
import androidx.preference.SwitchPreference
import com.zalroria.antigoo.Services.CloudPushServices
import com.zalroria.antigoo.ui.ActivitySettings
import com.zalroria.antigoo.ui.FragmentSettings
import com.zalroria.antigoo.ui.LaunchActivity
import com.zalroria.antigoo.ui.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class ScreenJobsTest : JobTest() {

    /**
     * setup runs create, start and resume, so the activity is on screen when returned.
     */
    private fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** What the service broadcasts for a live push. */
    private fun live(title: String, type: Int) {
        // The title doubles as cid, so each live item has its own uid; the broadcast stays inside
        // this package, and idle lets the receiver run before the caller checks.
        val data = JSONObject().put("cid", title).put("title", title).put("text", "$title text").put("type", type).put("icon", "")
        app.sendBroadcast(Intent("action-new-notify-data").setPackage(app.packageName).putExtra("data", data.toString()))
        idle()
    }

    private fun titles(main: MainActivity) = main.dataAdaptor.mDataset.map { it.getString("title") }

    private fun settings(): FragmentSettings =
        Robolectric.buildActivity(ActivitySettings::class.java).setup().get().supportFragmentManager.fragments.single() as FragmentSettings

    @Test
    fun systemNotifySwitchStopsSystemNotifications() {
        connect()
        // The switch should queue action-update-system-notify. Once it is delivered, a type 6 push
        // reaches the list but posts no notification, so only notification 1 from connect is left.
        // Waiting for the list broadcast makes sure the push was handled before the notifications
        // are counted.
        settings().findPreference<SwitchPreference>("conf-system-notify")!!.performClick()
        assertEquals("action-update-system-notify", shadowOf(app).peekNextStartedService().action)
        deliverStarted()
        assertFalse(prefs.getBoolean("conf-system-notify", true))
        push("""{"cid":"s1","title":"Silent","text":"t","app":"rss","type":6}""")
        waitFor("the list broadcast") { broadcasts("action-new-notify-data").isNotEmpty() }
        assertEquals(listOf(1), notifications.activeNotifications.map { it.id })
    }

    @Test
    fun notificationTapDeletesCancelsAndOpens() {
        // The push gives the server a record open-1 to delete; notification 77 is posted by hand
        // so that its cancel can be seen.
        push("""{"cid":"o1","id":"open-1","title":"Tap me","text":"t","app":"rss","type":6}""")
        notifications.notify(77, NotificationCompat.Builder(app, CloudPushServices.CHANNEL_PUSH).setSmallIcon(R.drawable.ic_rss).build())
        val tap = Robolectric.buildActivity(LaunchActivity::class.java, Intent(app, LaunchActivity::class.java)
            .setAction(CloudPushServices.ACT_VIEW_DISMISS).putExtra("id", "open-1").putExtra("notifyId", 77)
            .putExtra("target", "https://example.org/a")).create().get()
        // ACT_VIEW_DISMISS is expected to finish at once, cancel notifyId and open target.
        assertTrue(tap.isFinishing)
        waitFor("the cancel") { notification(77) == null }
        assertEquals("https://example.org/a", shadowOf(app).nextStartedActivity.dataString)
        // A second delete of open-1 removing nothing shows that the tap already deleted it on the
        // server.
        assertEquals(0, JSONObject(PushStub.call("/?cmd=delete&id=open-1", api = true)).getInt("deleted"))

        // Plain ACT_VIEW only opens the target.
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(app, LaunchActivity::class.java)
            .setAction(CloudPushServices.ACT_VIEW).putExtra("target", "https://example.org/b")).create()
        assertEquals("https://example.org/b", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun listShowsTheCacheNewestFirstColouredAndCapped() {
        createService()
        store(row("a", "First", 1), row("b", "Second", 6))
        // Starts from the app's own launch are dropped, so deliverStarted hands over only what
        // MainActivity asks for.
        shadowOf(app).clearStartedServices()
        val main = launchMain()
        deliverStarted()
        waitFor("the cache") { main.dataAdaptor.mDataset.size == 2 }
        // Rows stored as a then b come back as Second, First: the later row is on top.
        assertEquals(listOf("Second", "First"), titles(main))
        // Measuring and laying out at 480 by 800 makes the list create view holders to inspect.
        main.bindingLayout.recyclerView.apply { measure(0, 0); layout(0, 0, 480, 800) }
        val first = main.bindingLayout.recyclerView.findViewHolderForAdapterPosition(1)!!.itemView
        // Position 1 is First, of type 1, drawn as a card with colorType1 on textView; position 0,
        // of type 6, uses colorType6 on textView1.
        assertTrue(first is CardView)
        assertEquals(app.getColor(R.color.colorType1), first.findViewById<TextView>(R.id.textView).currentTextColor)
        assertEquals(app.getColor(R.color.colorType6),
            main.bindingLayout.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.textView1).currentTextColor)

        // Two cached rows plus 60 live ones make 62, yet the list keeps 51, with the newest live
        // item on top.
        for (i in 1..60) live("Live $i", 8)
        assertEquals(51, main.dataAdaptor.mDataset.size)
        assertEquals("Live 60", titles(main).first())
    }

    @Test
    @Config(qualifiers = "small")
    fun smallDisplayStartsHiddenWithItsOwnItems() {
        val main = launchMain()
        // With the small qualifier the screen starts with the app bar gone and the floating button
        // showing, and its items are not cards.
        assertEquals(View.GONE, main.bindingLayout.appBar.visibility)
        assertEquals(View.VISIBLE, main.bindingLayout.btnFab.visibility)
        live("Small", 6)
        main.bindingLayout.recyclerView.apply { measure(0, 0); layout(0, 0, 240, 320) }
        assertFalse(main.bindingLayout.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView is CardView)
    }

    @Test
    fun headsUpShowsLiveItemsAndHides() {
        // The flag is set directly, so the test doesn't depend on what App read from preferences.
        App.INAPP_NOTIFY = true
        val main = launchMain()
        live("Heads", 6)
        assertEquals(View.VISIBLE, main.bindingLayout.inAppHeapup.visibility)
        assertEquals("Heads", main.bindingLayout.inAppHeapupTitle.text.toString())
        assertEquals("Heads text", main.bindingLayout.inAppHeapupData.text.toString())
        // Tapping the heads-up hides it at once.
        main.bindingLayout.inAppHeapup.performClick()
        assertEquals(View.GONE, main.bindingLayout.inAppHeapup.visibility)

        live("Again", 6)
        // The real clock and the main looper's clock both move on 10 seconds, so a hide timed by
        // either clock has run by now.
        Thread.sleep(10000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(View.GONE, main.bindingLayout.inAppHeapup.visibility)

        // With the flag off, a live push must not show the heads-up.
        App.INAPP_NOTIFY = false
        live("Quiet", 6)
        assertEquals(View.GONE, main.bindingLayout.inAppHeapup.visibility)
    }

    @Test
    fun clearKeepsType1ThenClearsAll() {
        val main = launchMain()
        live("Important", 1)
        live("Other", 6)
        // Notification 40 shows which kind of clear also cancels notifications.
        notifications.notify(40, NotificationCompat.Builder(app, CloudPushServices.CHANNEL_PUSH).setSmallIcon(R.drawable.ic_rss).build())
        shadowOf(app).clearStartedServices()
        // The floating button keeps only type 1 items, as deleteUnimportant keeps type 1 rows, and
        // leaves notifications alone.
        main.bindingLayout.btnFab.performClick()
        assertEquals(listOf("Important"), titles(main))
        assertEquals("action.delete-unimportant", shadowOf(app).nextStartedService.action)
        assertTrue(notification(40) != null)

        // action_clean empties the list, asks the service for delete-all and cancels notification
        // 40.
        shadowOf(main).clickMenuItem(R.id.action_clean)
        assertTrue(main.dataAdaptor.mDataset.isEmpty())
        assertEquals("action.delete-all", shadowOf(app).nextStartedService.action)
        assertNull(notification(40))
    }

    @Test
    fun menuScrollAndHiddenMode() {
        val main = launchMain()
        for (i in 1..40) live("Item $i", 6)
        val list = main.bindingLayout.recyclerView.apply { measure(0, 0); layout(0, 0, 480, 800) }
        // Scrolling down 300 pixels hides the app bar, and scrolling back 100 shows it again.
        list.scrollBy(0, 300)
        assertEquals(View.GONE, main.bindingLayout.appBar.visibility)
        list.scrollBy(0, -100)
        assertEquals(View.VISIBLE, main.bindingLayout.appBar.visibility)

        shadowOf(main).clickMenuItem(R.id.action_setting)
        assertEquals(ActivitySettings::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        shadowOf(main).clickMenuItem(R.id.action_data_privacy)
        assertEquals("https://apps.example/p/data-privacy.html", shadowOf(app).nextStartedActivity.dataString)
        // Hidden mode keeps the screen on, hides the app bar even when scrolling up and shows the
        // floating button, whose long press opens the settings.
        shadowOf(main).clickMenuItem(R.id.action_hide)
        assertTrue(main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(View.GONE, main.bindingLayout.appBar.visibility)
        assertEquals(View.VISIBLE, main.bindingLayout.btnFab.visibility)
        list.scrollBy(0, -100)
        assertEquals("hidden mode keeps the app bar hidden", View.GONE, main.bindingLayout.appBar.visibility)
        main.bindingLayout.btnFab.performLongClick()
        assertEquals(ActivitySettings::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun newerVersionAsksThenShowsTheUpdate() {
        // With version 9.9 on the server, launching is expected to ask; isNewer compares numeric
        // parts in turn, so against an installed 1.2 it is decided by 9 over 1.
        PushStub.call("/update", "POST", """{"version":"9.9","url":"https://example.org/app.apk"}""")
        try {
            launchMain()
            waitFor("the dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // idle runs the posted work, so the browser start is queued before it is read.
            idle()
            assertEquals("https://example.org/app.apk", shadowOf(app).nextStartedActivity.dataString)
        } finally {
            // The server is shared by every later test in the run, so finally puts it back to 1.0.
            PushStub.call("/update", "POST", """{"version":"1.0","url":"https://example.org/app.apk"}""")
        }
    }

    @Test
    fun switchesChangeAndPersistAtOnce() {
        App.INAPP_NOTIFY = true
        App.HIDE_NAV = false
        val fragment = settings()
        // Each click flips its switch from the default, and the test expects App's flag and the
        // stored preference to change at once.
        fragment.findPreference<SwitchPreference>(app.getString(R.string.conf_inapp_notify))!!.performClick()
        fragment.findPreference<SwitchPreference>(app.getString(R.string.conf_hide_nav))!!.performClick()
        assertFalse(App.INAPP_NOTIFY)
        assertTrue(App.HIDE_NAV)
        assertFalse(prefs.getBoolean(app.getString(R.string.conf_inapp_notify), true))
        assertTrue(prefs.getBoolean(app.getString(R.string.conf_hide_nav), false))
    }
}
