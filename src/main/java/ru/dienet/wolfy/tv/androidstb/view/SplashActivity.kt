/*
 * On creation it only calls TvHelper.checkDeviceAllowed, which the tests show finishing it and
 * opening GreetingsDialog for a model outside the allowed list.
 */
package ru.dienet.wolfy.tv.androidstb.view

import android.app.Activity
import android.os.Bundle
import unnamed.TvHelper

/** The app's start: its launcher and home activity. */
class SplashActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TvHelper.checkDeviceAllowed(this)
    }
}
