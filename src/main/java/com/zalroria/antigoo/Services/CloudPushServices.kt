/*
 * Runs a long-lived Android service that holds a Socket.IO connection to a configurable push
 * server, stores and relays incoming push items, and shows them as system notifications. onCreate
 * loads preferences, opens the Room database, creates the notification channels and posts the
 * ongoing status notification on id 1. onStartCommand then dispatches on the intent action, and
 * every call except a throttled refresh ends by re-arming a repeating alarm that sends
 * "act.services.refresh" back to this service. initConnection creates or replaces mSocketIO, and
 * handlerSocket attaches its listeners, so handlerSocket has to run after each new socket. Each
 * "data" batch is stored (except type 99), broadcast, acknowledged and, when system notifications
 * are on, handed to one of two notification builders that share the companion counter
 * notificationID.
 */
package com.zalroria.antigoo.Services

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.graphics.drawable.IconCompat
import androidx.preference.PreferenceManager
import androidx.room.Room

import com.zalroria.antigoo.Dao.NotifyData
import com.zalroria.antigoo.Database
import com.zalroria.antigoo.R
import com.zalroria.antigoo.ui.LaunchActivity
import com.zalroria.antigoo.ui.MainActivity

import miveren.hlibs.android.Web
import miveren.hlibs.android.helper.Random
import miveren.hlibs.android.helper.Ui
import miveren.hlibs.android.systems.Systems

import io.socket.client.IO
import io.socket.client.Socket

import java.security.KeyStore
import java.security.SecureRandom
import java.security.Security

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

import org.conscrypt.Conscrypt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Started-only foreground service. Clients drive it through intent actions and listen to its
 * broadcasts, and the only state shared between those calls is the fields below plus the
 * companion.
 */
class CloudPushServices: Service() {

    /**
     * Reassigned by reloadConfigs. It holds the keys conf-system-notify, conf-push-server,
     * conf-notify-server and drm_key.
     */
    lateinit var mSharedPreferences: SharedPreferences
    /**
     * Current ongoing status notification. It is passed to startForeground and reposted on id 1 by
     * setOnline and setOffline.
     */
    lateinit var notification: Notification

    /**
     * Position in IOT_SERVER used by getServerUrl. With a single entry it stays at 0.
     */
    private var CURRENT_SERVER_INDEX = 0

    private var DEVICE_REGISTERED: Boolean = false

    lateinit var mSocketIO: Socket
    /**
     * Set to true only after the first socket has been created and connect() returned without
     * throwing. handlerSocket, get_status and the default action check it before touching
     * mSocketIO.
     */
    private var _SocketInited = false
    private var isHasNotifyDash = false
    /**
     * Last "cache" value reported by the server in device-hello.
     */
    private var mCacheCount = 0
    /**
     * Value of Systems.getIntTimeSpan() at the last schemeUpdate. A value of 0 means no alarm has
     * been armed yet; the refresh action compares against it to throttle itself.
     */
    private var mPreSchemeUpdate = 0
    /**
     * Used as the socket connect timeout in milliseconds and as both the first delay and the
     * repeat interval of the refresh alarm.
     */
    private val TIME_OUT = 59000

    /**
     * Built again on each onCreate from Build.MODEL plus a random suffix, then sent as devid in
     * the socket query. A restarted service therefore presents a new id while keeping the same
     * sig.
     */
    private var mDeviceID = ""
    lateinit var db: Database

    /**
     * Mirrors conf-system-notify. When false, data items are still stored and broadcast, but no
     * system notification is built.
     */
    private var SYSTEM_NOTIFY = true


    companion object {
        /**
         * Last status shown in notification id 1. setOnline and setOffline repost only when it
         * changes. It lives in the companion; onCreate resets it with the Offline notification.
         */
        var preStatus: Boolean = false
        /**
         * Event names emitted to the server when the notification category or filter settings
         * change.
         */
        const val EV_SET_NOTIFY_CAT = "set-notify-cat"
        const val EV_SET_NOTIFY_FILTER = "set-notify-filter"
        const val EV_SET_NOTIFY_BLOCKED = "set-notify-blocked"
        /**
         * Status codes put in the "data" extra of the status broadcast. This class sends 1, 3 and
         * 4.
         */
        const val IOT_DISCONNECT = 1
        const val IOT_SERVER_CHANGE = 2
        const val IOT_CONNECTED = 3
        const val IOT_UNKNOWN = 4
        /**
         * ACT_DELETE intents come back to onStartCommand through the Delete action. ACT_VIEW and
         * ACT_VIEW_DISMISS start LaunchActivity.
         */
        const val ACT_SETVAR = "act_setvar"
        const val ACT_VIEW = "act-view"
        const val ACT_VIEW_DISMISS = "act-view-dismiss"
        const val ACT_DELETE = "act-delete"
        /**
         * Channel ids created in buildNotifyChannel. CHANNEL_SERVICE carries the status
         * notification, CHANNEL_IMPORTANT carries type 1 items and CHANNEL_PUSH carries everything
         * else.
         */
        val CHANNEL_SERVICE = "arm-iot-service"
        val CHANNEL_PUSH = "push-channel"
        val CHANNEL_IMPORTANT = "important-channel"
        /**
         * Starts at 10, so push notifications never replace the status notification on id 1. It
         * grows by one after each successful post and is also the request code of that
         * notification's PendingIntents, which keeps their extras apart. Being in the companion,
         * it survives service restarts within one process.
         */
        var notificationID = 10

        /**
         * reloadConfigs replaces this with a one-element array taken from conf-push-server.
         */
        private var IOT_SERVER = arrayOf("https://push-server.example")

        /**
         * Cached signature, filled lazily by getSig and shared by every instance in the process.
         */
        protected var mSig: String? = null
        /**
         * FLAG_IMMUTABLE is required for PendingIntents from API 31. On every API, FLAG_UPDATE_CURRENT
         * makes a reused request code carry the new notification's extras.
         */
        val FLAG = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
    }

    /**
     * Binding is not supported; clients talk to the service only through startService intents.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // Add Conscrypt as a Security Provider at Position 1
        Security.insertProviderAt(Conscrypt.newProvider(), 1)

        this.mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        this.mDeviceID = Build.MODEL+"_"+ Random.getRandomString(10)
        // Room rejects queries on the main thread by default. For that reason the DAO calls in
        // this class run on new Threads or inside socket listeners.
        this.db = Room.databaseBuilder(applicationContext, Database::class.java, "services").build()
        // Loads IOT_SERVER and SYSTEM_NOTIFY from preferences before any socket is built.
        reloadConfigs("")

        // No socket exists yet, so listeners are told the state is unknown.
        broadcastStatus(IOT_UNKNOWN)

        // Tapping the offline notification opens MainActivity on top of its declared parent stack.
        val mainIntent = Intent(this, MainActivity::class.java)
        val stackBuilder = TaskStackBuilder.create(this)
        stackBuilder.addNextIntentWithParentStack(mainIntent)

        val pendingIntent: PendingIntent =
            stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        this.notification = NotificationCompat.Builder(this, CHANNEL_SERVICE)
            .setContentTitle("Offline")
            .setContentText("Push not connected!")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setSmallIcon(R.drawable.ic_disconnected)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setContentIntent(pendingIntent)
            .build()

        var notificationManager = NotificationManagerCompat.from(this)

        // Must come after this.notification is assigned, because on API 26+ it passes that object
        // to startForeground.
        buildNotifyChannel()

        // Uses the same id 1 as startForeground, so the later notify(1) calls in setOnline and
        // setOffline replace this notification rather than adding another.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) notificationManager.notify(1, this.notification)
        // Matches the Offline notification just posted. Without this reset, a stale true from an
        // earlier instance would stop the first connect from reposting Online.
        preStatus = false



    }

    /**
     * On API 26+ creates the three channels and only then calls startForeground. Creating a
     * channel that already exists does not change its importance. Below API 26, the service is
     * never promoted to the foreground.
     */
    private fun buildNotifyChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var channel = NotificationChannel(CHANNEL_SERVICE, "Online", NotificationManager.IMPORTANCE_LOW)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
            channel = NotificationChannel(CHANNEL_IMPORTANT, "Hight property", NotificationManager.IMPORTANCE_HIGH)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
            channel = NotificationChannel(CHANNEL_PUSH, "Push notify", NotificationManager.IMPORTANCE_DEFAULT)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)

            this.startForeground(1, this.notification)
        }
    }

    // Device signature: loaded from preferences, generated and stored once if missing
    private fun getSig(): String? {
        // Reuses the cached value when one is present. Otherwise it reads drm_key, and only when
        // that is empty too does it generate a 256-character value and store it, so the same sig
        // is sent across restarts.
        if (mSig == null || "" == mSig) {
            mSig = this.mSharedPreferences.getString("drm_key", "")
            if ("" == mSig) {
                mSig = Random.getRandomString(256)
                this.mSharedPreferences.edit().putString("drm_key", mSig).apply()
            }
        }
        return mSig
    }



    @JvmOverloads
    fun reloadConfigs(key: String?, data: String? = "") {
        this.mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        SYSTEM_NOTIFY = mSharedPreferences.getBoolean("conf-system-notify", true)
        IOT_SERVER = arrayOf(mSharedPreferences.getString("conf-push-server", "https://push-server.example")!!)
    }

    /**
     * Persists the flag. Items already shown are unaffected; the next data batch uses the new
     * value.
     */
    fun setSystemNotify(value: Boolean) {
        SYSTEM_NOTIFY = value
        this.mSharedPreferences.edit().putBoolean("conf-system-notify", SYSTEM_NOTIFY).apply()

    }

    /**
     * Dispatches on intent.action. Unknown actions and a null action fall through to the final
     * branch, which connects or pulls the cache. START_REDELIVER_INTENT asks the system to restart
     * the service with the last intent if it is killed.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        if ("act.services.refresh" == intent.action) {
            val now = Systems.getIntTimeSpan()
            // Throttle: if the last schemeUpdate was fewer than 30 units of
            // Systems.getIntTimeSpan() ago, the method returns before schemeUpdate, so the alarm
            // is not re-armed. For example, previous 1000 and now 1020 returns early, while
            // previous 0 never does.
            if (now - mPreSchemeUpdate < 30 && mPreSchemeUpdate != 0) return START_REDELIVER_INTENT
            else {
                // An existing but disconnected socket is neither pinged nor rebuilt here. Only a
                // missing socket leads to initConnection.
                if (this::mSocketIO.isInitialized) {
                    if (mSocketIO.connected()) doingPing()
                }
                else {
                    initConnection()
                }

            }
        } else if ("update_notify_cat" == intent.action) {
            // Turns the int array into a JSON array string, for example [3,7] becomes "[3,7]". A
            // missing extra sends "[]".
            val cats = intent.getIntArrayExtra("data")?:IntArray(0)
            val _cats = JSONArray()
            for(cat in cats) {
                _cats.put(cat)
            }
            try{
                // Exceptions from emit are swallowed, so a failing socket does not end
                // onStartCommand before schemeUpdate.
                if (this::mSocketIO.isInitialized) mSocketIO.emit(EV_SET_NOTIFY_CAT, _cats.toString())

            }catch (e: Exception) {}

        } else if ("update_notify_filter" == intent.action) {
            val filter_type = intent.getStringExtra("data")?:""
            try{
                if (this::mSocketIO.isInitialized) mSocketIO.emit(EV_SET_NOTIFY_FILTER, filter_type)
            }catch (e: Exception) {}

        } else if ("const.act.reload_conf" == intent.action) {
            // Both reload_conf and update_notify_block only re-read preferences.
            reloadConfigs(intent.getStringExtra(Intent.EXTRA_KEY_EVENT), intent.getStringExtra(Intent.EXTRA_TEXT))
        } else if ("update_notify_block" == intent.action) {
            reloadConfigs(intent.getStringExtra(Intent.EXTRA_KEY_EVENT), intent.getStringExtra(Intent.EXTRA_TEXT))
        } else if ("action-update-system-notify" == intent.action) {
            setSystemNotify(intent.getBooleanExtra("data", true))
        } else if (ACT_DELETE == intent.action) {

            // "id" is the server id set by the Delete action, and "notifyId" is the local
            // notification id, which defaults to 0 when absent.
            val id = intent.extras?.getString("id")
            val mId = intent.extras?.getInt("notifyId",0) ?: 0
            Web(mSharedPreferences.getString("conf-notify-server", "https://notify-server.example/") + "?cmd=delete&id=${id}")
                .addHeader("api", "true")
                .GET {
                    Ui.r {
                        // The local notification is cancelled only inside the GET callback, and
                        // only when a nonzero notifyId was passed.
                        if (mId != 0) {
                            val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                            mNotificationManager.cancel(mId)
                        }
                    }
                }

        } else if ("act.arm_iot.get_status" == intent.action) {
            // Reports the connection state. Before the first socket it answers IOT_UNKNOWN; after
            // that, the status notification is also brought in line with connected().
            if (!_SocketInited) {
                broadcastStatus(IOT_UNKNOWN)
            } else {
                if (mSocketIO.connected()) {
                    setOnline()
                    broadcastStatus(IOT_CONNECTED)

                } else {
                    setOffline()
                    broadcastStatus(IOT_DISCONNECT)

                }
            }
        } else if (intent.action == "action.get-cache"){
            // Reads every stored item on a background thread, then rebroadcasts each one through
            // broadcastNotify. Stored items never have type 99, because handlerSocket skips those
            // on insert, so all of them go to this app's own package.
            Thread {
                var notifyItems = db.notifyDataDao().getAll()
                Ui.r {
                    for (n in notifyItems) {
                        val json = JSONObject()
                        json.put("cid", n.uid)
                        json.put("title", n.title)
                        json.put("text", n.text)
                        json.put("app", n.app)
                        json.put("action", n.action)
                        json.put("image", n.image)
                        json.put("type", n.type)
                        json.put("icon", n.icon)
                        broadcastNotify(json)
                    }
                }
            }.start()

        } else if (intent.action == "action.delete-all"){
            // Clears stored items on a background thread. Nothing is broadcast afterwards, so
            // listeners keep whatever they already received.
            Thread {
                db.notifyDataDao().deleteAll()
            }.start()
        } else if (intent.action == "action.delete-unimportant"){
            Thread {
                db.notifyDataDao().deleteUnimportant()
            }.start()
        } else {
            // Default branch: builds a connection when there is no socket or it is disconnected,
            // otherwise asks the server for cached messages. All of this runs on a new thread.
            Thread {
                if (!_SocketInited) {
                    initConnection()
                } else if (!mSocketIO.connected()){
                    initConnection()
                }
                else {
                    Log.w(this.packageName, "Pull data ->")
                    doingGetCacheMessage()
                }
            }.start()
        }

        // Re-arms the refresh alarm after every handled action, so any call to the service keeps
        // the periodic refresh alive.
        schemeUpdate()
        return START_REDELIVER_INTENT
    }



    // Platform default trust managers
    val defaultTrustManagers: Array<TrustManager> = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }
        .trustManagers

    /**
     * For https URLs, builds an OkHttpClient over a TLSv1.3 SSLContext and installs it on the
     * options and as the IO default. If getInstance or init throws, the exception is swallowed and
     * the options keep the library's default transport. The Conscrypt provider inserted in
     * onCreate comes first in lookup, so this runs after it.
     */
    fun getSocketIOOptions(url: String): IO.Options {
        val options = IO.Options()
        if (url.startsWith("https://")) {
            try {
                val sslContext: SSLContext = SSLContext.getInstance("TLSv1.3")
                sslContext.init(null, defaultTrustManagers, SecureRandom())

                val client = OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.socketFactory, defaultTrustManagers[0] as X509TrustManager)
                    .build()

                // These defaults are process-wide and apply to every socket created afterwards,
                // not just this one.
                IO.setDefaultOkHttpCallFactory(client)
                IO.setDefaultOkHttpWebSocketFactory(client)
                options.secure = true
                options.callFactory = client
                options.webSocketFactory = client
            } catch (e: Exception) {

            }
        }
        options.path = "/socket.io/"
        // WebSocket only, with no HTTP long-polling fallback.
        options.transports = arrayOf("websocket")
        // With forceNew false, IO.socket may share an existing Manager for the same URL.
        options.forceNew = false
        options.reconnection = true
        options.timeout = TIME_OUT.toLong()
        // Port 443 is set whatever port the URL contains.
        options.port = 443
        // Values are joined without URL-encoding. The result has the form
        // "sig=S&devid=MODEL_R&board=MAKER_MODEL_BOARD_sdk_N".
        options.query = "sig="+this.getSig() + "&devid="+this.mDeviceID + "&board=${Build.MANUFACTURER}_${Build.MODEL}_${Build.BOARD}_sdk_${Build.VERSION.SDK_INT}"
        return options
    }

    /**
     * Reposts the Online notification only on an offline-to-online change tracked by preStatus.
     * This notification has no content intent.
     */
    private fun setOnline() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            if (!preStatus) {
                this.notification = NotificationCompat.Builder(this, CHANNEL_SERVICE)
                    .setContentTitle("Online")
                    .setContentText("Push Connected")
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_connected)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build()
                var notificationManager = NotificationManagerCompat.from(this)
                notificationManager.notify(1, this.notification)
                preStatus = true
            }
        }
    }

    /**
     * Mirror of setOnline. It reposts Offline only on an online-to-offline change, so repeated
     * disconnect or connect_error events post once.
     */
    private fun setOffline() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            if (preStatus) {
                this.notification = NotificationCompat.Builder(this, CHANNEL_SERVICE)
                    .setContentTitle("Offline")
                    .setContentText("Push not connected!")
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_disconnected)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build()
                var notificationManager = NotificationManagerCompat.from(this)
                notificationManager.notify(1, this.notification)
                preStatus = false
            }
        }
    }

    /**
     * Type 99 items go as an explicit broadcast to the package named in "app", with
     * FLAG_INCLUDE_STOPPED_PACKAGES so stopped apps can receive it. All other items go to this
     * app's own package. getInt and getString throw JSONException when "type", "cid" or "app" is
     * missing.
     */
    fun broadcastNotify(data: JSONObject) {
        if (data.getInt("type") == 99) {
            Log.e(this.packageName, data.getString("cid"))
            val intent = Intent("push-new-payload-data")
            intent.setPackage(data.getString("app"))
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            intent.putExtra("data",data.toString())
            sendBroadcast(intent)
        } else {
            val intent = Intent("action-new-notify-data")
            intent.setPackage(packageName)
            intent.putExtra("data", data.toString())
            sendBroadcast(intent)
        }
    }

    /**
     * The first call uses IOT_SERVER[0] and sets _SocketInited only on success. Later calls
     * disconnect the current socket and build a new one for the next URL from getServerUrl. If the
     * first creation throws, _SocketInited stays false, handlerSocket does nothing, and the next
     * call retries the first path.
     */
    fun initConnection() {
        if (!_SocketInited) {

            try {
                this.mSocketIO = IO.socket(IOT_SERVER[0], this.getSocketIOOptions(IOT_SERVER[0]))
                this.mSocketIO.connect()
                this._SocketInited = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        else {
            try {
                val url = this.getServerUrl()
                this.mSocketIO.disconnect()
                this.mSocketIO = IO.socket(url, this.getSocketIOOptions(url))
                this.mSocketIO.connect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Runs after both paths, so a replaced socket also gets its listeners.
        handlerSocket()
    }

    /**
     * Each event gets off() before on(), so repeated calls on the same socket do not stack
     * duplicate listeners.
     */
    fun handlerSocket(){
        if (_SocketInited) {
            mSocketIO.off("data")
            // The payload is a JSON array of items. The listener runs on the socket's event
            // thread, which is why the Room insert can happen here directly.
            mSocketIO.on("data") { args ->
                Log.w(this.packageName, args[0].toString())
                val payload = args[0].toString()
                val objects = JSONArray(payload)
                val receivedId = JSONArray()
                for (i in 0 until objects.length()) {
                    val o = objects.optJSONObject(i)
                    // Type 99 items are only relayed, never stored. optInt defaults a missing type
                    // to 0, so such items are stored.
                    if (o.optInt("type", 0) != 99) db.notifyDataDao().insert(
                        NotifyData(
                            o.optString("cid"),
                            o.optString("title"),
                            o.optString("text"),
                            o.optString("app"),
                            o.optString("action"),
                            o.optString("image"),
                            o.optInt("type", 0),
                            o.optString("icon")
                        )
                    )
                    receivedId.put(o.optString("cid"))
                    // Example: a type 99 item is broadcast to its app only, while a type 1 item is
                    // broadcast and, if SYSTEM_NOTIFY is true, shown on the important channel.
                    Ui.r {
                        broadcastNotify(o)
                        if (o.optInt("type", 0) != 99 && SYSTEM_NOTIFY) showPushNotifcation(
                            o,
                            o.optString("title"),
                            o.optString("text"),
                            o.optString("app"),
                            o.optString("icon"),
                            o.optString("image"),
                            o.optInt("type")
                        )
                    }
                }
                // Acknowledge the delivered ids to the server
                mSocketIO.emit("received", JSONObject().putOpt("ids", receivedId))
            }
            mSocketIO.off("device-ping")
            // Incoming pings are only logged; nothing is sent back.
            mSocketIO.on("device-ping") { args ->
                Log.w(this.packageName, args[0].toString())

            }
            mSocketIO.off("connect")
            // Connection events map to a status broadcast plus the matching notification.
            // setOnline and setOffline drop repeats.
            mSocketIO.on("connect") {
                broadcastStatus(IOT_CONNECTED)
                setOnline()

            }
            mSocketIO.off("connect_error")
            mSocketIO.on("connect_error") { broadcastStatus(IOT_DISCONNECT); setOffline() }
            mSocketIO.off("disconnect")
            mSocketIO.on("disconnect") { broadcastStatus(IOT_DISCONNECT); setOffline() }

            mSocketIO.off("device-hello")
            // The "cache" field is cast directly to Int. A count above 0 triggers a get-cache
            // request.
            mSocketIO.on("device-hello") { args ->
                mCacheCount = (args[0] as JSONObject)["cache"] as Int
                if (mCacheCount > 0) {
                    doingGetCacheMessage()
                }
            }
        }


    }

    /**
     * Emits an empty object. onStartCommand calls it on refresh only while the socket is
     * connected.
     */
    fun doingPing() {
        try {
            mSocketIO.emit("device-ping", JSONObject())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Resets the on-cache listener before emitting get-cache. Callers must make sure mSocketIO is
     * initialized, and emit errors are ignored.
     */
    fun doingGetCacheMessage() {
        mSocketIO.off("on-cache")
        mSocketIO.on("on-cache") { args -> }
        try {
            mSocketIO.emit("get-cache")
        } catch (e: Exception) {

        }
    }



    /**
     * Rotates through IOT_SERVER. With 3 entries, index 0 returns [1], 1 returns [2] and 2 wraps
     * to [0]. With 1 entry it always returns [0].
     */
    private fun getServerUrl() = if (this.CURRENT_SERVER_INDEX == IOT_SERVER.size-1) { this.CURRENT_SERVER_INDEX = 0; IOT_SERVER[0];} else { this.CURRENT_SERVER_INDEX++; IOT_SERVER[this.CURRENT_SERVER_INDEX] }

    /**
     * Request code 0 and the same action produce the same PendingIntent each time, so every call
     * replaces the previous alarm rather than adding one. RTC does not wake the device. The first
     * firing is TIME_OUT ms from now and repeats every TIME_OUT ms, although repeating alarms are
     * inexact from API 19.
     */
    private fun schemeUpdate() {
        val intent = Intent(this, CloudPushServices::class.java)
        intent.action = "act.services.refresh"
        val pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val triggerAt = System.currentTimeMillis()+TIME_OUT
        mPreSchemeUpdate = Systems.getIntTimeSpan()
        am.setRepeating(AlarmManager.RTC, triggerAt,TIME_OUT.toLong(),pendingIntent)
    }

    /**
     * Closes the socket if one was created, then the database. The refresh alarm is left armed.
     */
    override fun onDestroy() {
        if (this::mSocketIO.isInitialized) mSocketIO.disconnect()
        db.close()
        super.onDestroy()
    }

    /**
     * Sends act.arm_iot.data to one package, with the data in EXTRA_TEXT and the action it replies
     * to in ext.reply_action.
     */
    private fun broadcastData(forAction: String, packageName: String, data: String) {
        val intent = Intent("act.arm_iot.data")
        intent.putExtra(Intent.EXTRA_TEXT,data)
        intent.putExtra("ext.reply_action", forAction)
        intent.setPackage(packageName)
        sendBroadcast(intent)
    }

    /**
     * The status code goes in the "data" extra. No package is set, so any registered receiver of
     * this action can get it.
     */
    private fun broadcastStatus(data: Int) {
        val intent = Intent("zalroria-push-status-change")
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
        intent.putExtra("data", data)
        sendBroadcast(intent)
    }

    private fun getPackage(intent: Intent): String? {
        return intent.getStringExtra("ext.reply_action")
    }


    /**
     * Uses the big-text form when there is no image URL or Systems.isOS10() is true. Otherwise it
     * downloads the image; empty or undecodable bytes also fall back to big text. A decoded image
     * is scaled to fit 128x128 with its aspect kept, so 1024x512 becomes 128x64. The original
     * bitmap is recycled only when a new one was created.
     */
    fun showPushNotifcation(json: JSONObject, title: String, text: String, app: String, icon: String, image: String, type: Int) {
        if (image == "" || Systems.isOS10()) {
            showBigTextNotification(json, title, text, app, icon, type)
        }
        else {
            Web(image).File {
                val bitmap = if (it.isNotEmpty()) BitmapFactory.decodeByteArray(it, 0, it.size) else null
                Ui.r {
                    if (bitmap != null) {
                        val matrix = Matrix()
                        matrix.setRectToRect(RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()), RectF(0F, 0F, 128F, 128F), Matrix.ScaleToFit.CENTER)
                        val scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                        if (scaledBitmap !== bitmap) bitmap.recycle()
                        showImageNotification(json, title, text, app, icon, scaledBitmap, type)
                    } else
                        showBigTextNotification(json, title, text, app, icon, type)
                }

            }

        }

    }

    /**
     * The last parameter carries the item type. An empty icon URL, empty bytes or an undecodable
     * icon all lead to building without a large icon.
     */
    fun showImageNotification(json: JSONObject, title: String, text: String, app: String, icon: String, image: Bitmap, channel: Int) {
        if (icon != "") {

            Web(icon).File {
                val localIcon = if (it.isNotEmpty()) BitmapFactory.decodeByteArray(it, 0, it.size) else null
                Ui.r {
                    if(localIcon != null) {
                        buildImageNotification(json, title, text, app, localIcon, image, channel)

                    } else buildImageNotification(json, title, text, app, null, image, channel)
                }
            }

        } else buildImageNotification(json, title, text, app, null, image, channel)
    }

    /**
     * Same icon handling as showImageNotification, then builds the big-text form.
     */
    fun showBigTextNotification(json: JSONObject, title: String, text: String, app: String, icon: String, channel: Int) {
        if (icon != "") {
            Web(icon).File {
                val localIcon = if (it.isNotEmpty()) BitmapFactory.decodeByteArray(it, 0, it.size) else null
                Ui.r {
                    if(localIcon != null) {
                        buildBigTextNotification(json, title, text, app, localIcon, channel)

                    } else buildBigTextNotification(json, title, text, app, null, channel)
                }
            }

        } else buildBigTextNotification(json, title, text, app, null, channel)
    }

    /**
     * Only type 2 gets high priority. On API 26+ the channel's importance decides instead, and
     * since type 2 uses CHANNEL_PUSH it shows at default importance there.
     */
    fun getChannelProperty(channel: Int): Int {
        return if (channel == 2) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT
    }

    /**
     * Type 1 selects the high-importance channel; any other type, including 2, uses CHANNEL_PUSH.
     */
    fun getChannelName(type: Int, app: String): String {
        return if (type == 1) {
           CHANNEL_IMPORTANT
        } else CHANNEL_PUSH
    }

    /**
     * Maps Instagram sub-keys to one package name, used to look up the installed app icon.
     */
    fun updateIconGroup(app: String): String {
        return when(app) {
            "instagram.story", "instagram.post", "instagram.direct" -> "com.instagram.android"
            else -> app
        }
    }

    /**
     * Builds an auto-cancelling BigPicture notification with id notificationID. Its Delete,
     * content and Open PendingIntents share that request code but differ in component or action,
     * so they do not overwrite each other.
     */
    private fun buildImageNotification(o: JSONObject, title: String, text: String, app: String, icon: Bitmap?, image: Bitmap, channel: Int) {
        try {
            val notifyDeleteIntent = Intent(this, CloudPushServices::class.java)
            notifyDeleteIntent.action = ACT_DELETE
            // The delete request uses the payload's "id" field, not "cid".
            notifyDeleteIntent.putExtra("id", o.optString("id"))
            notifyDeleteIntent.putExtra("notifyId", notificationID)


            val notifyDeletePendingIntent = PendingIntent.getService(this, notificationID, notifyDeleteIntent, FLAG)


            val builder = NotificationCompat.Builder(this, getChannelName(channel, app))
                .setContentTitle(if (Systems.isOS10()) text else title)
                .setContentText(text)
                .setPriority(getChannelProperty(channel))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setSmallIcon(this.getAppIcon(app))



            // On API 26 and below, type 2 also plays the default notification sound directly.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O && channel == 2) {
                RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play()
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Notifications are grouped by the "app" value, for example all "rss" items
                // together.
                builder.setGroup(app)
                builder.setCategory(Notification.CATEGORY_SOCIAL)
            }


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                builder.setColor(Color.WHITE)
                builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(image))
                // A non-empty "target" makes a tap open LaunchActivity with ACT_VIEW_DISMISS and
                // adds an Open action with ACT_VIEW. Without a target, tapping does nothing.
                if (o.optString("target") != "") {
                    val link = o.optString("target")

                    val notifyReadPendingIntent = PendingIntent.getActivity(this, notificationID, Intent(this, LaunchActivity::class.java).setAction(ACT_VIEW_DISMISS).putExtra("id",o.optString("id")).putExtra("notifyId", notificationID).putExtra("target", link), FLAG)


                    builder.setContentIntent(notifyReadPendingIntent)
                    val notifyOpenPendingIntent = PendingIntent.getActivity(this, notificationID, Intent(this, LaunchActivity::class.java).setAction(ACT_VIEW).putExtra("id",o.optString("id")).putExtra("notifyId", notificationID).putExtra("target", link), FLAG)


                    builder.addAction(
                        R.drawable.img_open_link, "Open",
                        notifyOpenPendingIntent
                    )
                }


                builder.addAction(
                    R.drawable.img_cancel, "Delete",
                    notifyDeletePendingIntent
                )

            }
            if (icon != null) builder.setLargeIcon(icon)
            // Apps without a bundled icon use the installed app's launcher icon scaled to 48x48.
            // Creating a small icon from a bitmap needs API 23. If the package is not installed,
            // the exception is caught and ic_null_notify stays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (this.getAppIcon(app) == R.drawable.ic_null_notify)
                    try {
                        val drawable: Drawable = packageManager.getApplicationIcon(updateIconGroup(app))

                        builder.setSmallIcon(
                            IconCompat.createWithBitmap(
                                drawable.toBitmap(
                                    48,
                                    48,
                                    Bitmap.Config.ARGB_8888
                                )
                            )
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

            }
            val notificationManager = NotificationManagerCompat.from(this)
            notificationManager.notify(notificationID, builder.build())
            // The counter advances only after a successful notify, so a failed build reuses the
            // same id on the next item.
            notificationID++
        } catch (e: Exception) {
            e.printStackTrace()
            // Retries once without the large icon. The retry passes null, so a second failure does
            // not recurse again.
            if (icon != null) buildImageNotification(o, title, text, app, null, image, channel)
        }
    }

    /**
     * Any unknown app key returns ic_null_notify, which the builders use as the signal to try the
     * installed app's icon.
     */
    fun getAppIcon(app: String): Int {
        return when (app) {
            "email" -> R.drawable.ic_email
            "tinhte" -> R.drawable.ic_tinhte
            "rss" -> R.drawable.ic_rss
            "com.twitter.android" -> R.drawable.ic_tw
            "instagram.post" -> R.drawable.ic_ig
            else -> R.drawable.ic_null_notify
        }
    }

    /**
     * Like buildImageNotification, except it is not auto-cancelled, uses BigTextStyle, and sets
     * the content intent for a target on every API level.
     */
    fun buildBigTextNotification(json: JSONObject, title: String, text: String, app: String, icon: Bitmap?, channel: Int) {
        val notifyDeleteIntent = Intent(this, CloudPushServices::class.java)
        notifyDeleteIntent.action = ACT_DELETE
        notifyDeleteIntent.putExtra("id", json.optString("id"))
        notifyDeleteIntent.putExtra("notifyId", notificationID)


        // Built outside the try block, so an exception here propagates to the caller instead of
        // triggering the retry below.
        val notifyDeletePendingIntent = PendingIntent.getService(this, notificationID, notifyDeleteIntent, FLAG)
        try {
            val builder = NotificationCompat.Builder(this, getChannelName(channel, app))
                .setContentTitle(if (Systems.isOS10()) text else title)
                .setContentText(text)
                .setPriority(getChannelProperty(channel))
                .setAutoCancel(false)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setSmallIcon(this.getAppIcon(app))


            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O && channel == 2) {
                RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play()
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setGroup(app)
                builder.setCategory(Notification.CATEGORY_SOCIAL)
            }


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // On KitKat and above, the Delete action is added whether or not a target exists.
                builder.setStyle(NotificationCompat.BigTextStyle())
                builder.addAction(
                    R.drawable.img_cancel, "Delete",
                    notifyDeletePendingIntent
                )
            }

            val link = json.optString("target")
            if (link != "") {
                val notifyReadPendingIntent = PendingIntent.getActivity(this, notificationID, Intent(this, LaunchActivity::class.java).setAction(ACT_VIEW_DISMISS).putExtra("id",json.optString("id")).putExtra("notifyId", notificationID).putExtra("target", link), FLAG)


                builder.setContentIntent(notifyReadPendingIntent)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    val notifyOpenPendingIntent = PendingIntent.getActivity(
                        this,
                        notificationID,
                        Intent(this, LaunchActivity::class.java).setAction(ACT_VIEW)
                            .putExtra("id", json.optString("id"))
                            .putExtra("notifyId", notificationID).putExtra("target", link), FLAG

                    )


                    builder.addAction(
                        R.drawable.img_open_link, "Open",
                        notifyOpenPendingIntent
                    )
                }
            }

            if (icon != null) builder.setLargeIcon(icon)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (this.getAppIcon(app) == R.drawable.ic_null_notify) try {
                    val drawable: Drawable = packageManager.getApplicationIcon(updateIconGroup(app))

                    builder.setSmallIcon(
                        IconCompat.createWithBitmap(
                            drawable.toBitmap(
                                48,
                                48,
                                Bitmap.Config.ARGB_8888
                            )
                        )
                    )
                } catch (e: Exception) {
                }
            }
            val notificationManager = NotificationManagerCompat.from(this)
            notificationManager.notify(notificationID, builder.build())
            notificationID++
        } catch (e: Exception) {
            e.printStackTrace()
            // Same single retry without the large icon as in buildImageNotification.
            if (icon != null) buildBigTextNotification(json, title, text, app, null, channel)
        }
    }


}
