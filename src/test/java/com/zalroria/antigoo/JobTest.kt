/*
 * PushStub starts the node push server once per JVM, on a port the system picks, and makes raw
 * HTTP calls to it. JobTest is the base for tests that drive CloudPushServices against that
 * server. Before each test it clears the service's cached signature and stores a fresh signature
 * and the server addresses; after each test it destroys any service built. Its helpers build and
 * feed the service, wait while idling the main looper, store rows, post pushes, and read
 * notifications, broadcasts and the server's device list.
 */
package com.zalroria.antigoo

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.preference.PreferenceManager
import com.zalroria.antigoo.Dao.NotifyData
import com.zalroria.antigoo.Services.CloudPushServices
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/** The push server stand-in (stubs/push-server.js) on a free port, for the whole run. */
object PushStub {
    /**
     * lazy starts the process on first use only, so every test in the run shares one server.
     */
    val url: String by lazy {
        val process = ProcessBuilder("node", "stubs/push-server.js").redirectErrorStream(true)
            .apply { environment()["PORT"] = "0" }.start()
        // The hook stops the server when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val output = process.inputStream.bufferedReader()
        val port = output.readLine().substringAfter("listening on ")
        // The rest of the output is read and dropped on a daemon thread, so the server is not held
        // up by a full pipe; runCatching swallows the error when the stream closes.
        Thread { runCatching { output.forEachLine { } } }.apply { isDaemon = true }.start()
        "http://127.0.0.1:$port"
    }

    /**
     * With api true the request carries the header api: true.
     */
    fun call(path: String, method: String = "GET", body: String? = null, api: Boolean = false): String {
        val connection = URL(url + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (api) connection.setRequestProperty("api", "true")
        // ISO-8859-1 writes one byte per char of the body.
        if (body != null) connection.apply { doOutput = true }.outputStream.use { it.write(body.toByteArray(Charsets.ISO_8859_1)) }
        // A status of 400 or more reads the error stream, so the caller gets the server's error
        // body instead of an exception.
        return (if (connection.responseCode < 400) connection.inputStream else connection.errorStream).bufferedReader().readText()
    }
}

/** Runs the app's own parts as the device does, pointed at the stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class JobTest {
    val app: Application = RuntimeEnvironment.getApplication()
    val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    val notifications get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * JUnit makes a new instance for every test, so each test has its own signature and so its own
     * device on the server.
     */
    val sig = "sig-" + UUID.randomUUID()
    lateinit var service: CloudPushServices

    @Before
    fun pointAtStub() {
        // The signature lives in the service's companion, which outlives one test.
        CloudPushServices::class.java.getDeclaredField("mSig").apply { isAccessible = true }.set(null, null)
        // commit writes at once, so a service built right after reads these values.
        prefs.edit().putString("drm_key", sig)
            .putString("conf-push-server", PushStub.url)
            .putString("conf-notify-server", PushStub.url + "/")
            .putString("conf-update-server", PushStub.url + "/update").commit()
    }

    /** Its socket would otherwise keep (re)connecting into the next tests. */
    @After
    fun destroyService() {
        // Tests that never built a service skip this.
        if (this::service.isInitialized) service.onDestroy()
    }

    fun createService() = Robolectric.buildService(CloudPushServices::class.java).create().get().also { service = it }

    /** Hands every service intent the app started to the service, as Android would. */
    fun deliverStarted() {
        // Runs until no started service is left, so starts made while one is handled are delivered
        // too; the start id is always 1.
        while (true) service.onStartCommand(shadowOf(app).nextStartedService ?: return, 0, 1)
    }

    fun send(action: String, extras: Intent.() -> Unit = {}) =
        service.onStartCommand(Intent(app, CloudPushServices::class.java).setAction(action).apply(extras), 0, 1)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls for up to 15 seconds, idling the main looper before each check so posted callbacks
     * run, then fails the test.
     */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
    }

    /** The app's own start (App), handed to a new service, until the push server answers. */
    fun connect() {
        createService()
        deliverStarted()
        // Notification 1 titled Online is the sign that the server connection is up.
        waitFor("Online") { title(1) == "Online" }
    }

    /** Rows go in off the main thread, as Room asks. */
    fun store(vararg rows: NotifyData) =
        Thread { rows.forEach { service.db.notifyDataDao().insert(it) } }.apply { start() }.join()

    /**
     * Only uid, title and type vary; text, app and the empty action, image and icon are fixed.
     */
    fun row(uid: String, title: String, type: Int) = NotifyData(uid, title, "text", "rss", "", "", type, "")

    /**
     * The sig sends the push to this test's own device.
     */
    fun push(json: String) = PushStub.call("/push?sig=$sig", "POST", json)

    fun notification(id: Int): Notification? = notifications.activeNotifications.find { it.id == id }?.notification

    fun title(id: Int) = notification(id)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    fun broadcasts(action: String) = shadowOf(app).broadcastIntents.filter { it.action == action }

    /**
     * single fails unless exactly one device on the server carries this test's signature.
     */
    fun device() = org.json.JSONArray(PushStub.call("/devices")).let { all ->
        (0 until all.length()).map { all.getJSONObject(it) }.single { it.getString("sig") == sig }
    }
}
