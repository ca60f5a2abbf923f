/*
 * Shows a one-button alert with the device_not_allowed message as soon as the activity is created.
 * However the alert goes away, by OK, back or an outside touch, its dismiss listener finishes the
 * activity.
 */
package ru.dienet.wolfy.tv.androidstb.view

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import ru.dienet.wolfy.tv.androidstb.R

/** Tells the user that this device model is not allowed; closing it finishes the activity. */
class GreetingsDialog : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AlertDialog.Builder(this)
            .setMessage(R.string.device_not_allowed)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { finish() }
            .show()
    }
}
