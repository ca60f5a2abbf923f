/*
 * Builds alert dialogs on behalf of an activity. Here that is the certificate-error prompt, where
 * the user can continue once, continue and remember that choice, or cancel.
 */
package ru.dienet.wolfy.tv.androidstb.view

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.webkit.SslErrorHandler
import androidx.core.content.edit
import ru.dienet.wolfy.tv.androidstb.R

class StbDialogs(private val activity: Activity) {
    fun showSslErrorDialog(
        handler: SslErrorHandler?,
        prefs: SharedPreferences,
        errorCode: Int,
        messageId: Int,
        onCancel: DialogInterface.OnCancelListener,
    ) {
        // The numeric error code is formatted into the title resource, and the body is whichever
        // message resource the caller picked for that error.
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.webview_ssl_error_title, errorCode))
            .setMessage(messageId)
            .setPositiveButton(R.string.webview_ssl_error_continue) { _, _ -> handler?.proceed() }
            .setNeutralButton(R.string.webview_ssl_error_always_continue) { _, _ ->
                prefs.edit { putBoolean("preferenceSslErrorIgnore", true) }
                // The flag is written before proceeding, and the tests show onSslError proceeding
                // without a dialog once it is stored.
                handler?.proceed()
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
            .setOnCancelListener {
                // Only the cancel path ends here: the Cancel button, back, or an outside touch.
                // Continue and always-continue merely dismiss, so the handler is never cancelled
                // after proceeding.
                handler?.cancel()
                onCancel.onCancel(it)
            }
            .show()
    }
}
