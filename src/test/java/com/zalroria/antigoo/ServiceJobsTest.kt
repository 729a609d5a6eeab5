/*
 * Robolectric tests that drive CloudPushServices end to end against PushStub, checking what
 * reaches the server, the notification shade, in-app broadcasts, the message table and the alarm
 * manager. Most tests first create or connect the service through JobTest helpers and then push
 * JSON or send intents. Because sockets, downloads and database work finish on other threads, each
 * check that depends on them polls with waitFor rather than asserting at once. The three private
 * helpers read back what the service produced: visible notifications by title, status codes from
 * broadcasts, and stored rows.
 */
package com.zalroria.antigoo

import android.app.AlarmManager
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import com.zalroria.antigoo.Dao.NotifyData
import com.zalroria.antigoo.Services.CloudPushServices
import miveren.hlibs.android.systems.Systems
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

class ServiceJobsTest : JobTest() {

    /**
     * Looks up a visible notification by its EXTRA_TITLE text; returns null when nothing with that
     * title is showing, and the first match if several share it.
     */
    private fun shown(title: String) =
        notifications.activeNotifications.find { it.notification.extras.getCharSequence(Notification.EXTRA_TITLE) == title }

    /**
     * Each status-change broadcast carries its status as the int extra "data"; a broadcast without
     * that extra shows up here as 0.
     */
    private fun statuses() = broadcasts("zalroria-push-status-change").map { it.getIntExtra("data", 0) }

    private fun rows(): List<NotifyData> {
        var rows = emptyList<NotifyData>()
        // The query runs on a separate thread, and join() both waits for it to finish and makes
        // the assigned list visible before it is returned.
        Thread { rows = service.db.notifyDataDao().getAll() }.apply { start() }.join()
        return rows
    }


    @Test
    fun appStartConnectsAndGoesOnline() {
        // A fresh service is expected to show Offline and to have created exactly the service,
        // push and important channels before any connection exists.
        createService()
        assertEquals("Offline", title(1))
        assertEquals(setOf(CloudPushServices.CHANNEL_SERVICE, CloudPushServices.CHANNEL_PUSH, CloudPushServices.CHANNEL_IMPORTANT),
            notifications.notificationChannels.map { it.id }.toSet())
        deliverStarted()
        waitFor("Online") { title(1) == "Online" }
        assertTrue(device().getBoolean("connected"))
        assertTrue(CloudPushServices.IOT_CONNECTED in statuses())
    }

    @Test
    fun pushIsStoredShownBroadcastAndAcknowledged() {
        // Type 1 is expected on the important channel with Delete and Open actions. Type 99 for
        // another package is neither shown nor stored and goes out only as a payload broadcast to
        // that package. "held" dropping to 0 on the server means the delivery was acknowledged.
        connect()
        push("""[{"cid":"c1","id":"i1","title":"Alarm","text":"Door open","app":"email","type":1,"target":"https://example.org/door"},
                 {"cid":"c2","title":"Payload","text":"x","app":"com.other.app","type":99}]""")
        waitFor("the notification and the ack") { shown("Alarm") != null && device().getInt("held") == 0 }
        val alarm = shown("Alarm")!!.notification
        assertEquals(CloudPushServices.CHANNEL_IMPORTANT, alarm.channelId)
        assertEquals(listOf("Delete", "Open"), alarm.actions.map { it.title.toString() })
        assertTrue(alarm.contentIntent != null)
        assertNull(shown("Payload"))
        assertEquals(listOf("c1"), rows().map { it.uid })
        val inApp = broadcasts("action-new-notify-data").single()
        assertEquals(app.packageName, inApp.`package`)
        assertEquals("c1", JSONObject(inApp.getStringExtra("data")!!).getString("cid"))
        assertEquals("com.other.app", broadcasts("push-new-payload-data").single().`package`)
        service.onDestroy()
        // Destroying a foreground service takes its notification away, before or after the disconnect posts Offline
        waitFor("the socket closed and Offline") { !device().getBoolean("connected") && !CloudPushServices.preStatus }
        // onDestroy must also close the database, not only the socket.
        assertFalse(service.db.isOpen)
    }

    @Test
    fun imageGivesBigPictureAndFailedDownloadFallsBackToText() {
        // 128x128 already fits, so the scaled bitmap is the decoded one
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB), "png", it) }
        // ISO_8859_1 maps each byte to exactly one char, so the PNG bytes travel through the
        // String unchanged.
        PushStub.call("/files/pic.png", "PUT", String(png.toByteArray(), Charsets.ISO_8859_1))
        connect()
        push("""[{"title":"Picture","text":"t","app":"rss","type":6,"image":"${PushStub.url}/files/pic.png"},
                 {"title":"Broken","text":"t","app":"rss","type":6,"image":"${PushStub.url}/files/missing.png"}]""")
        waitFor("both notifications") { shown("Picture") != null && shown("Broken") != null }
        assertEquals("android.app.Notification\$BigPictureStyle", shown("Picture")!!.notification.extras.getString(Notification.EXTRA_TEMPLATE))
        assertFalse(shown("Picture")!!.notification.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap::class.java)!!.isRecycled)
        // A failed image download leaves a plain text notification on the ordinary push channel
        // instead of dropping the message.
        assertEquals("android.app.Notification\$BigTextStyle", shown("Broken")!!.notification.extras.getString(Notification.EXTRA_TEMPLATE))
        assertEquals(CloudPushServices.CHANNEL_PUSH, shown("Broken")!!.notification.channelId)
    }

    @Test
    fun messagesHeldWhileAwayArriveOnConnect() {
        // The push happens before any client is connected, so the stub has to hold it until
        // connect() and then see it acknowledged.
        push("""{"cid":"late","title":"While away","text":"t","app":"rss","type":6}""")
        connect()
        waitFor("the held message") { shown("While away") != null && device().getInt("held") == 0 }
    }

    @Test
    fun refreshConnectsPingsAndIsThrottled() {
        createService()
        // Clearing started services first means later checks only see starts caused by the
        // refresh.
        shadowOf(app).clearStartedServices()
        send("act.services.refresh")
        waitFor("Online") { title(1) == "Online" }
        val manager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarms = shadowOf(manager)
        val alarm = alarms.scheduledAlarms.single()
        // Refresh is expected to schedule one repeating alarm every 59000 ms whose PendingIntent
        // fires the same refresh action.
        assertEquals(59000L, alarm.interval)
        assertEquals("act.services.refresh", shadowOf(alarm.operation).savedIntent.action)

        manager.cancel(alarm.operation)
        send("act.services.refresh")
        // The alarm is cancelled by hand, so an empty schedule after a second immediate refresh
        // proves that the refresh was skipped.
        assertTrue("a refresh within 30 s is skipped", alarms.scheduledAlarms.isEmpty())

        // Moving the last-update stamp 31 seconds into the past gets past the 30 s window.
        // Reflection is used because the field is private.
        CloudPushServices::class.java.getDeclaredField("mPreSchemeUpdate").apply { isAccessible = true }
            .setInt(service, Systems.getIntTimeSpan() - 31)
        send("act.services.refresh")
        waitFor("the ping's answer") { ShadowLog.getLogsForTag(app.packageName).any { it.msg.contains("\"time\"") } }
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun filtersReachTheServer() {
        connect()
        // The category array reaches the server as "[1,4]", and sending the action with no extra
        // clears it to "[]".
        send("update_notify_cat") { putExtra("data", intArrayOf(1, 4)) }
        send("update_notify_filter") { putExtra("data", "news") }
        waitFor("cat and filter") { device().optString("cat") == "[1,4]" && device().optString("filter") == "news" }
        send("update_notify_cat")
        waitFor("an empty cat") { device().optString("cat") == "[]" }
    }

    @Test
    fun reloadRereadsTheSystemNotifySetting() {
        connect()
        // With the system-notify setting off and the configuration reloaded, a push still reaches
        // the in-app list but must not appear in the shade.
        prefs.edit().putBoolean("conf-system-notify", false).commit()
        send("const.act.reload_conf")
        push("""{"cid":"q1","title":"Quiet","text":"t","app":"rss","type":6}""")
        waitFor("the list broadcast") { broadcasts("action-new-notify-data").isNotEmpty() }
        assertNull(shown("Quiet"))
        prefs.edit().putBoolean("conf-system-notify", true).commit()
        // After the setting is turned back on, update_notify_block is expected to make the service
        // show notifications again.
        send("update_notify_block")
        push("""{"cid":"q2","title":"Loud","text":"t","app":"rss","type":6}""")
        waitFor("the notification") { shown("Loud") != null }
    }

    @Test
    fun deleteActionDeletesOnServerThenCancels() {
        connect()
        push("""{"cid":"d1","id":"del-1","title":"To delete","text":"t","app":"rss","type":6}""")
        waitFor("the notification") { shown("To delete") != null }
        // Firing the Delete action's PendingIntent starts the service, and deliverStarted() then
        // runs that start command.
        shown("To delete")!!.notification.actions.single { it.title == "Delete" }.actionIntent.send()
        deliverStarted()
        waitFor("the cancel") { shown("To delete") == null }
        // Asking the stub to delete del-1 again reports 0, which shows that the service already
        // removed it on the server.
        assertEquals(0, JSONObject(PushStub.call("/?cmd=delete&id=del-1", api = true)).getInt("deleted"))
    }

    @Test
    fun statusQueryIsAnswered() {
        createService()
        shadowOf(app).clearStartedServices()
        shadowOf(app).clearBroadcastIntents()
        app.sendBroadcast(Intent("zalroria-push-status-get-state"))
        // The status query is answered from the broadcast plus the service start it triggers, so
        // both idle() and deliverStarted() are needed before checking.
        idle()
        deliverStarted()
        // Before any connection attempt the answer is IOT_UNKNOWN, and only one status broadcast
        // is sent.
        assertEquals(listOf(CloudPushServices.IOT_UNKNOWN), statuses())

        service.onStartCommand(Intent(app, CloudPushServices::class.java), 0, 1)
        waitFor("Online") { title(1) == "Online" }
        shadowOf(app).clearBroadcastIntents()
        app.sendBroadcast(Intent("zalroria-push-status-get-state"))
        idle()
        deliverStarted()
        assertEquals(listOf(CloudPushServices.IOT_CONNECTED), statuses())
    }

    @Test
    fun unreachableServerIsReportedDisconnected() {
        // Port 9 on loopback has no push server listening, so the connection attempt fails and
        // leads to a connect_error.
        prefs.edit().putString("conf-push-server", "http://127.0.0.1:9").commit()
        createService()
        deliverStarted()
        waitFor("connect_error") { CloudPushServices.IOT_DISCONNECT in statuses() }
        shadowOf(app).clearBroadcastIntents()
        send("act.arm_iot.get_status")
        // No waitFor here: once the service has seen the failure, get_status answers during send()
        // itself, with IOT_DISCONNECT.
        assertEquals(listOf(CloudPushServices.IOT_DISCONNECT), statuses())
        assertEquals("Offline", title(1))
    }

    @Test
    fun storedMessagesGoToTheScreen() {
        createService()
        // Three rows are stored in order, and two of them share the uid "a".
        store(row("a", "old", 1), row("b", "Second", 6), row("a", "First", 1))
        send("action.get-cache")
        // a message delivered again replaces its row and comes last
        waitFor("two broadcasts") { broadcasts("action-new-notify-data").size == 2 }
        assertEquals(listOf("b" to "Second", "a" to "First"), broadcasts("action-new-notify-data")
            .map { JSONObject(it.getStringExtra("data")!!) }.map { it.getString("cid") to it.getString("title") })
    }

    @Test
    fun deleteUnimportantThenAll() {
        createService()
        store(row("a", "Important", 1), row("b", "Six", 6), row("c", "Eight", 8))
        send("action.delete-unimportant")
        // Of types 1, 6 and 8, only the type 1 row survives delete-unimportant.
        waitFor("only type 1") { rows().map { it.uid } == listOf("a") }
        send("action.delete-all")
        waitFor("nothing") { rows().isEmpty() }
    }
}
