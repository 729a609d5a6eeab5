package miveren.hlibs.android.update

import android.content.Context
import androidx.preference.PreferenceManager

import miveren.hlibs.android.Web
import miveren.hlibs.android.helper.Ui
import miveren.hlibs.android.inet.Browser

import org.json.JSONObject

/** Reads {"version", "url"} from the update address (setting conf-update-server). */
class GetUpdate {
    var updateVersion = ""
    private var updateUrl = ""

    companion object {
        fun Build() = GetUpdate()
    }

    /** Calls back on the main thread: whether the newest version is above the installed versionName, and the answer. */
    fun updateCheck(context: Context, callback: (Boolean?, String?) -> Unit) {
        val address = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("conf-update-server", "https://apps.example/update")!!
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        Web(address).GET { body ->
            val newer = try {
                val info = JSONObject(body)
                updateVersion = info.getString("version")
                updateUrl = info.getString("url")
                isNewer(updateVersion, installed)
            } catch (e: Exception) {
                false
            }
            Ui.r { callback(newer, body) }
        }
    }

    private fun isNewer(version: String, installed: String): Boolean {
        val a = version.split(".").map { it.toIntOrNull() ?: 0 }
        val b = installed.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    /** Takes the user to the download of the newest version. */
    fun show(context: Context, appName: String, version: String) {
        Browser.startTab(context, updateUrl)
    }
}
