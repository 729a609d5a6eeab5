/*
 * Shows push notification entries that arrive as local broadcasts, in a card list with an optional
 * in-app banner and a full-screen mode. onCreate builds the card adapter and the LazyBroadcast
 * listener. onStart registers that listener, empties the list and asks CloudPushServices for its
 * cache. onStop unregisters the listener. Each broadcast puts its entry at the top of the
 * adapter's dataset and may fill the banner, which handleHide removes after a delay unless a newer
 * entry has arrived. Clearing the list also sends CloudPushServices a matching delete action.
 */
package com.zalroria.antigoo.ui

import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.transition.TransitionManager
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.bumptech.glide.Glide
import com.google.android.material.transition.platform.MaterialFade
import com.google.android.material.transition.platform.SlideDistanceProvider
import com.zalroria.antigoo.App
import com.zalroria.antigoo.R
import com.zalroria.antigoo.Services.CloudPushServices
import com.zalroria.antigoo.databinding.ActivityMainBinding
import miveren.hlibs.android.HContext
import miveren.hlibs.android.activity.HActivity
import miveren.hlibs.android.dialog.InputDialog
import miveren.hlibs.android.inet.Browser
import miveren.hlibs.android.list.LazyCardViewAdapter
import miveren.hlibs.android.simple.LazyBroadcast
import miveren.hlibs.android.update.GetUpdate
import org.json.JSONObject

class MainActivity : HActivity(){
    lateinit var bindingLayout: ActivityMainBinding
    lateinit var dataAdaptor: LazyCardViewAdapter<JSONObject>
    /**
     * Once true, the scroll callback no longer brings the app bar back. It is set on small
     * displays or by the hide menu item and is never reset here.
     */
    var isHideNav = false
    /**
     * Built in onCreate and then registered and unregistered in pairs by onStart and onStop.
     */
    lateinit var dataListener: LazyBroadcast
    /**
     * Deadline for hiding the banner. Every new banner moves it forward, so only the newest
     * delayed check can hide it.
     */
    var timeToHideNotify = System.currentTimeMillis()

    companion object{}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindingLayout = ActivityMainBinding.inflate(layoutInflater)
        setContentView(bindingLayout.root)
        setSupportActionBar(bindingLayout.toolbar)

        // Small displays get a more compact card layout. The binder fills the title and text and
        // colours both by the entry's type.
        dataAdaptor = LazyCardViewAdapter(
            if(isSmallDisplay())
                R.layout.item_cardview_smalldisplay
            else
                R.layout.item_cardview){ view, data ->
            val tv1 = view.findViewById<AppCompatTextView>(R.id.textView1)
            val tv = view.findViewById<AppCompatTextView>(R.id.textView)
            tv.text = data.optString("title")
            tv1.text = data.optString("text")
            // optInt gives 0 for a missing type, so entries without one fall to the else branch
            // and use colorType8, the same as any type other than 1 or 6.
            when(data.optInt("type")){
                1 -> {
                    tv1.setTextColor(ContextCompat.getColor(this, R.color.colorType1))
                    tv.setTextColor(ContextCompat.getColor(this, R.color.colorType1))
                }
                6 -> {
                    tv1.setTextColor(ContextCompat.getColor(this, R.color.colorType6))
                    tv.setTextColor(ContextCompat.getColor(this, R.color.colorType6))
                }
                else -> {
                    tv1.setTextColor(ContextCompat.getColor(this, R.color.colorType8))
                    tv.setTextColor(ContextCompat.getColor(this, R.color.colorType8))
                }
            }
        }
        bindingLayout.toolbar.setNavigationOnClickListener {
            finish()
        }
        bindingLayout.recyclerView.notificationPadding()
        // On Android R and later, the app bar is padded by the navigation bar height so its
        // content sits above that bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) bindingLayout.appBar.setPadding(0,0,0,getNavigationBarHeight())
        bindingLayout.recyclerView.adapter = dataAdaptor
        // The first callback hides the system bars and the app bar. The second shows the system
        // bars again but restores the app bar only when isHideNav is false, so full-screen mode
        // survives scrolling.
        bindingLayout.recyclerView.bindScroll({
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
                windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
            }
            hide(bindingLayout.appBar)
        },{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
                windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
            }
            if(!isHideNav) show(bindingLayout.appBar)
        })
        bindingLayout.inAppHeapup.setOnClickListener {
            updateHeapup(false)
        }
        bindingLayout.btnFab.setOnClickListener {
            clearNotifyNormal()
        }
        bindingLayout.btnFab.setOnLongClickListener {
            startActivity(Intent(this, ActivitySettings::class.java))
            true
        }
        // Small displays start in the hidden-navigation mode, with the FAB as the only control.
        if(isSmallDisplay()) {
            bindingLayout.recyclerView.setPadding(0, 0, 0, 0)
            isHideNav = true
            hide(bindingLayout.appBar)
            show(bindingLayout.btnFab)
        }
        // A broadcast with no "data" extra parses "{}" and adds a blank entry of type 0.
        dataListener = LazyBroadcast { intent ->
            val data = JSONObject(intent!!.getStringExtra("data") ?: "{}")
            // Trim the list before inserting the newest item at the top
            if(dataAdaptor.mDataset.size > 50) dataAdaptor.mDataset.removeAt(50)
            // Trace: with 51 entries, index 50 is removed and then the new item is inserted, so
            // the count stays at 51. With 50 entries nothing is removed, so a list filled only
            // this way grows to at most 51.
            dataAdaptor.mDataset.add(0, data)
            dataAdaptor.notifyDataSetChanged()
            Log.e(packageName, data.toString())
            if(App.INAPP_NOTIFY) {
                bindingLayout.inAppHeapupTitle.text = data.optString("title")
                bindingLayout.inAppHeapupData.text = data.optString("text")
                // An empty icon clears the image so the previous banner's picture does not stay
                // shown.
                if(data.optString("icon") != "") Glide.with(this).load(Uri.parse(data.optString("icon"))).into(
                    bindingLayout.inAppHeapupImage
                )
                else
                    bindingLayout.inAppHeapupImage.setImageDrawable(null)
                // Showing the banner again restarts the hide countdown through handleHide.
                updateHeapup(true)
            }
        }
        checkUpdate()
    }

    /**
     * Bars return only transiently on swipe. App.HIDE_NAV chooses between hiding all system bars
     * or just the status bar.
     */
    fun requestFullScreen() {
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if(App.HIDE_NAV) windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        else windowInsetsController.hide(WindowInsetsCompat.Type.statusBars())
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Each inset change queues another re-hide 5 s later. The insets are still passed on
            // to the view's default handling.
            window.decorView.setOnApplyWindowInsetsListener { v, insets ->
                postDelayed(5000){
                    // Hide the bars again after they were revealed
                    if(App.HIDE_NAV) windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
                    else windowInsetsController.hide(WindowInsetsCompat.Type.statusBars())
                }
                v.onApplyWindowInsets(insets)
            }
        }
    }

    /**
     * hasImportant is set by entries that are not type 1. Trace: [type 1, type 6] keeps the type 1
     * entry and sends delete-unimportant. [type 6] has no type 1 to keep, so it cancels all
     * notifications and sends delete-all. [type 1, type 1] leaves hasImportant false, which also
     * clears everything.
     */
    fun clearNotifyNormal() {
        // Keep only type 1 items when other items exist, otherwise clear everything
        var hasImportant = false
        val importantNotifyData = ArrayList<JSONObject>()
        for(x in dataAdaptor.mDataset) if(x.optInt("type") == 1) {
            importantNotifyData.add(x)
        }
        else {
            hasImportant = true
        }
        dataAdaptor.mDataset.clear()
        if(hasImportant && importantNotifyData.size > 0) {
            dataAdaptor.mDataset.addAll(importantNotifyData)
            HContext.startBackgroudService(this, Intent(this, CloudPushServices::class.java).also {
                it.action = "action.delete-unimportant"
            })

        }
        else {
            NotificationManagerCompat.from(this).cancelAll()
            HContext.startBackgroudService(this, Intent(this, CloudPushServices::class.java).also {
                it.action = "action.delete-all"
            })
        }
        dataAdaptor.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * Returns true for every item, including ids not handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.action_setting -> startActivity(Intent(this, ActivitySettings::class.java))
            R.id.action_data_privacy -> Browser.startTab(this, "https://apps.example/p/data-privacy.html")
            R.id.action_hide -> {
                isHideNav = true
                requestFullScreen()
                // The screen stays on while in this mode, and this flag is not cleared anywhere in
                // this class.
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                hide(bindingLayout.appBar)
                show(bindingLayout.btnFab)
            }
            R.id.action_clean -> {
                clearNotifyNormal()
            }
        }
        return true
    }

    /**
     * The receiver is not exported, so only broadcasts sent from inside this app with this action
     * reach the listener.
     */
    override fun onStart() {
        super.onStart()
        ContextCompat.registerReceiver(
            this,
            dataListener,
            IntentFilter("action-new-notify-data"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Emptying the list before requesting the cache keeps a return to the activity from
        // duplicating the cached entries.
        dataAdaptor.mDataset.clear()
        HContext.startBackgroudService(this, Intent(this, CloudPushServices::class.java).also {
            it.action = "action.get-cache"
        })
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(dataListener)
    }

    /**
     * On Lollipop and later, showing slides in from the top over 1000 ms and hiding slides toward
     * the bottom over 800 ms. Earlier versions just switch visibility.
     */
    fun updateHeapup(state: Boolean) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val animation = MaterialFade().also {
                it.secondaryAnimatorProvider = SlideDistanceProvider(if(state) Gravity.TOP else Gravity.BOTTOM)
                it.duration = if(state) 1000 else 800
            }
            TransitionManager.beginDelayedTransition(bindingLayout.inAppHeapup, animation)
        }
        bindingLayout.inAppHeapup.visibility = if(state) View.VISIBLE else View.GONE
        if(state) handleHide()
    }

    /**
     * The check runs 10000 ms after a 9999 ms deadline, so a lone call always hides the banner.
     * Trace: a banner at t sets the deadline to t+9999, and one at t+4000 moves it to t+13999. The
     * check at t+10000 then fails, and the one at t+14000 hides the banner.
     */
    fun handleHide() {
        timeToHideNotify = System.currentTimeMillis() + 9999
        Log.e(packageName, "Update time to hide: $timeToHideNotify")
        postDelayed(10000) {
            if(System.currentTimeMillis() >= timeToHideNotify){
                Log.e(packageName, "Hide: ${System.currentTimeMillis()} -> $timeToHideNotify")
                updateHeapup(false)
            }

        }
    }

    /**
     * When the update check reports an update, a confirmation dialog names the app and the new
     * version, and confirming opens the update screen.
     */
    private fun checkUpdate() {
        GetUpdate.Build().also { update ->
            update.updateCheck(this){ b, s ->
                if(b!!)
                    InputDialog.Confirm(this, getString(R.string.update), "${getString(R.string.new_update_avaiable)}${getString(R.string.app_name)}(${update.updateVersion})"){
                        update.show(this, getString(R.string.app_name), update.updateVersion)
                    }
            }
        }
    }
}
