/*
 * Builds and shows the dialog at once and returns it; Cancel only dismisses it, and onOk runs only
 * when OK is tapped.
 */
package miveren.hlibs.android.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog

object InputDialog {
    /** A confirmation dialog whose OK runs onOk. */
    fun Confirm(context: Context, title: String, message: String, onOk: () -> Unit): AlertDialog =
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> onOk() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
}
