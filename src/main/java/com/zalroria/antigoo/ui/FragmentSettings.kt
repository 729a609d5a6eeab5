/*
 * Builds the settings screen from the settings XML and wires three switches. Two of them copy
 * their new value straight into static flags on App. The third forwards its value to
 * CloudPushServices as a start command, so the service side learns about the change.
 */
package com.zalroria.antigoo.ui

import android.content.Intent
import android.os.Bundle
import androidx.preference.SwitchPreference

import com.zalroria.antigoo.App
import com.zalroria.antigoo.R
import com.zalroria.antigoo.Services.CloudPushServices

import miveren.hlibs.android.HContext
import miveren.hlibs.android.activity.HPreferenceFragment

class FragmentSettings : HPreferenceFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.settings)
        // findPreference returns null when the key is absent from the XML, and the safe call then
        // skips attaching the listener.
        findPreference<SwitchPreference>(getString(R.string.conf_inapp_notify))?.run {
            setOnPreferenceChangeListener { _, newValue ->
                App.INAPP_NOTIFY = newValue as Boolean
                // Returning true lets the preference library store the toggled value. Returning
                // false would reject the change.
                true
            }
        }
        findPreference<SwitchPreference>(getString(R.string.conf_hide_nav))?.run {
            setOnPreferenceChangeListener { _, newValue ->
                App.HIDE_NAV = newValue as Boolean
                true
            }
        }
        findPreference<SwitchPreference>("conf-system-notify")?.setOnPreferenceChangeListener { _, newValue ->
            sendSystemNotifyConf(newValue as Boolean)
            true
        }
    }

    /**
     * Sends the switch state as boolean extra "data" with the update-system-notify action, started
     * through HContext's background-service helper.
     */
    fun sendSystemNotifyConf(value: Boolean) {
        val intent = Intent(this.requireContext(), CloudPushServices::class.java)
        intent.putExtra("data", value)
        intent.action = "action-update-system-notify"
        HContext.startBackgroudService(this.requireContext(), intent)
    }
}
