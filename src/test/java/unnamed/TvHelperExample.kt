/*
 * Runs as a Robolectric test that builds SplashActivity through its full start lifecycle and
 * prints several TvHelper queries. It then starts the server check and polls the main looper until
 * the callback reports or ten seconds pass. Nothing is asserted; the printed output is the result,
 * and "null" for reachability means the callback never came.
 */
package unnamed

import android.os.Looper
import androidx.preference.PreferenceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.dienet.wolfy.tv.androidstb.view.SplashActivity

/** The start: launches SplashActivity as the host does and prints what some jobs report. */
@RunWith(RobolectricTestRunner::class)
class TvHelperExample {
    @Test
    fun start() {
        // setup() drives create, start and resume, so SplashActivity's device check has already
        // run before the queries.
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("isTelevision: ${TvHelper.isTelevision(activity)}")
        println("isLeanbackDevice: ${TvHelper.isLeanbackDevice(activity)}")
        println("launcher activities: ${TvHelper.getLauncherActivitiesJson(activity)}")
        println("active player: ${TvHelper.getActivePlayer(activity, PreferenceManager.getDefaultSharedPreferences(activity))}")
        println("server URL: ${TvHelper.getServerUrl(activity)}")
        println("meta-data: ${TvHelper.getMetaDataString(activity)}")
        println("version code: ${TvHelper.getVersionCode(activity)}")

        // Null stands for no answer yet; only the callback sets it.
        var connected: Boolean? = null
        TvHelper.checkServerConnection(CoroutineScope(Dispatchers.Default), activity) { connected = it }
        val deadline = System.currentTimeMillis() + 10_000
        while (connected == null && System.currentTimeMillis() < deadline) {
            // The result arrives through the main looper, which Robolectric keeps paused until
            // idled. The short sleep gives the background probe time to finish.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        println("server reachable: $connected")
    }
}
