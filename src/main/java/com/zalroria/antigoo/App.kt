package com.zalroria.antigoo

import android.app.Application
import android.content.Intent
import androidx.preference.PreferenceManager

import com.zalroria.antigoo.Services.CloudPushServices

import miveren.hlibs.android.HContext

class App : Application() {

    companion object {
        /** Heads-up inside MainActivity for live pushes; the settings switch conf_inapp_notify. */
        var INAPP_NOTIFY = true
        /** Hidden mode also hides the navigation bar; the settings switch conf_hide_nav. */
        var HIDE_NAV = false
    }

    override fun onCreate() {
        super.onCreate()
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        INAPP_NOTIFY = preferences.getBoolean(getString(R.string.conf_inapp_notify), true)
        HIDE_NAV = preferences.getBoolean(getString(R.string.conf_hide_nav), false)
        // A plain start takes the service's default path, which connects to the push server.
        HContext.startBackgroudService(this, Intent(this, CloudPushServices::class.java))
    }
}
