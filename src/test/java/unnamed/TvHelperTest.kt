/*
 * Exercises TvHelper and its collaborators under Robolectric: TV and launcher detection, settings
 * and store intents, persistent storage, launcher listing and icon switching. It also covers the
 * server probe against a local HTTP server, the SSL prompt, and the model allow-list. Installed
 * packages, UI mode and permissions are set on Robolectric shadows, and started activities are
 * read back from the shadow's queue. Config overrides go through JVM-wide appConfig system
 * properties, so tests that set one rely on the @After cleanup. Tests waiting on background work
 * poll the main looper, because callbacks posted there run only when Robolectric idles it.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.UiModeManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.provider.Settings
import android.webkit.SslErrorHandler
import androidx.preference.PreferenceManager
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import ru.dienet.wolfy.tv.androidstb.R
import ru.dienet.wolfy.tv.androidstb.util.events.RequestExecuteJavascriptEvent
import ru.dienet.wolfy.tv.androidstb.view.GreetingsDialog
import ru.dienet.wolfy.tv.androidstb.view.SplashActivity
import ru.dienet.wolfy.tv.androidstb.view.StbDialogs

@RunWith(RobolectricTestRunner::class)
class TvHelperTest {
    /**
     * The Robolectric application, which Robolectric resets for each test along with its package
     * manager and services.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each use fetches the shadow of the current package manager rather than
     * one captured when the test object was built.
     */
    private val pm get() = shadowOf(app.packageManager)
    /**
     * The app's own package, which also holds both launcher entries and the meta-data read in
     * reportsOwnInfo.
     */
    private val pkg = "ru.dienet.wolfy.tv.androidstb"
    private val splash = "$pkg.view.SplashActivity"
    /**
     * A second launcher entry in the same package; getLauncherActivitiesJson lists it after
     * SplashActivity.
     */
    private val alias = "$pkg.view.SplashActivityAlt"

    @After
    fun clearSettings() {
        // AppConfig checks these properties before the bundled file, so a leftover value would
        // change later tests in the same JVM.
        System.clearProperty("appConfig.serverUrl")
        System.clearProperty("appConfig.allowedModels")
    }

    /**
     * setup() runs the whole start lifecycle, including SplashActivity's device check, before the
     * activity is returned.
     */
    private fun activity(): Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /**
     * Switches the shadow UiModeManager to television; tests call it before the TV-only branches
     * they exercise.
     */
    private fun tvMode() = shadowOf(app.getSystemService(UiModeManager::class.java))
        .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)

    /**
     * Registers a package and one activity so package-manager queries can resolve it. Each filter
     * lets the activity match intents with that action and those categories.
     */
    private fun installApp(packageName: String, activityName: String, vararg filters: IntentFilter) {
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; name = packageName }
        })
        val component = ComponentName(packageName, activityName)
        pm.addActivityIfNotPresent(component)
        filters.forEach { pm.addIntentFilterForActivity(component, it) }
    }

    private fun filter(action: String, vararg categories: String) = IntentFilter(action).apply {
        categories.forEach { addCategory(it) }
        // Implicit starts, and resolveActivity with MATCH_DEFAULT_ONLY, match only filters
        // carrying CATEGORY_DEFAULT, so every test filter gets it.
        addCategory(Intent.CATEGORY_DEFAULT)
    }

    /**
     * Drains the shadow's queue of started intents, which hands back the newest first, and
     * reverses it into start order. Each call therefore sees only what was started since the
     * previous call.
     */
    private fun started(activity: Activity): List<Intent> =
        generateSequence { shadowOf(activity).nextStartedActivity }.toList().asReversed()

    /**
     * Explicit intents show as their class name and implicit ones as their action, so one expected
     * list can mix both.
     */
    private fun names(activity: Activity) = started(activity).map { it.component?.className ?: it.action }

    /**
     * Idles the main looper repeatedly until done() holds. After ten seconds it returns anyway,
     * leaving the caller's assertion to report the failure.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun tellsTelevisionLeanbackAndTvLauncher() {
        // In the default Robolectric setup there is no TV mode and no TV launcher, yet the
        // leanback flag and isLeanbackDevice are already true.
        assertFalse(TvHelper.isTelevision(app))
        assertFalse(TvHelper.hasTvLauncherSettings(app))
        assertFalse(TvHelper.isTvLauncherInstalled(app))
        assertTrue(TvHelper.isLeanbackMetaFlagSet(app))
        assertTrue(TvHelper.isLeanbackDevice(app))

        tvMode()
        // Once TV mode is on and a package with this home-screen settings activity is installed,
        // all four checks turn true.
        installApp("com.google.android.tvlauncher", "com.google.android.tvlauncher.settings.HomeScreenSettingsActivity")
        assertTrue(TvHelper.isTelevision(app))
        assertTrue(TvHelper.isTelevisionApi26Plus(app))
        assertTrue(TvHelper.hasTvLauncherSettings(app))
        assertTrue(TvHelper.isTvLauncherInstalled(app))
    }

    @Test
    fun readsHardwareAndSystemValues() {
        // These values come from Robolectric's simulated system properties and hardware: no HDMI
        // is reported, and an argument of 0 yields -1.
        assertEquals("35", TvHelper.getSystemProperty("ro.build.version.sdk"))
        assertEquals(-1, TvHelper.getAverageMaxCpuFreqMhz(0))
        assertFalse(TvHelper.isHdmiConnected())
    }

    @Test
    fun checksRuntimePermission() {
        // Robolectric denies runtime permissions until the shadow grants them.
        assertFalse(TvHelper.hasPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE))
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        assertTrue(TvHelper.hasPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE))
    }

    @Test
    fun isDefaultLauncherAndOpensHomeSettings() {
        // With no other home app installed, this app counts as the default launcher.
        assertTrue(TvHelper.isDefaultLauncher(app))

        installApp("com.other.home", "com.other.home.Home", filter(Intent.ACTION_MAIN, Intent.CATEGORY_HOME))
        // Making the other home app the preferred HOME handler moves the default away from this
        // app.
        app.packageManager.addPreferredActivity(
            filter(Intent.ACTION_MAIN, Intent.CATEGORY_HOME), IntentFilter.MATCH_CATEGORY_EMPTY,
            arrayOf(ComponentName(pkg, splash), ComponentName("com.other.home", "com.other.home.Home")),
            ComponentName("com.other.home", "com.other.home.Home")
        )
        assertFalse(TvHelper.isDefaultLauncher(app))

        val activity = activity()
        // Nothing resolves ACTION_HOME_SETTINGS yet, and no start is recorded even though
        // checkActivities is off. So the helper checks resolvability before starting.
        TvHelper.openHomeSettings(activity)
        assertTrue(started(activity).isEmpty())
        installApp("com.android.settings", "com.android.settings.Home", filter(Settings.ACTION_HOME_SETTINGS))
        TvHelper.openHomeSettings(activity)
        assertEquals(Settings.ACTION_HOME_SETTINGS, started(activity).single().action)
    }

    @Test
    fun opensSettingsScreens() {
        val phone = activity()
        // On a phone the generic settings actions are used, and a SplashActivity start appears
        // between the two.
        TvHelper.openSettings(phone)
        TvHelper.openDisplaySettings(phone)
        assertEquals(
            listOf(Settings.ACTION_SETTINGS, splash, Settings.ACTION_DISPLAY_SETTINGS),
            names(phone)
        )

        // In TV mode, main and display settings go to explicit TV settings components. The Wi-Fi
        // flag picks ACTION_WIFI_SETTINGS for true and ACTION_WIRELESS_SETTINGS for false.
        tvMode()
        val tv = activity()
        TvHelper.openSettings(tv)
        TvHelper.openWifiSettings(tv, true)
        TvHelper.openWifiSettings(tv, false)
        TvHelper.openDisplaySettings(tv)
        assertEquals(
            listOf(
                "com.android.tv.settings.MainSettings", Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS,
                "com.android.tv.settings.device.display.DisplayActivity"
            ),
            names(tv)
        )
    }

    @Test
    fun dateSettingsWakeSplashOnceAndStoreTheTime() {
        val activity = activity()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // The first call stores the current time under dateSettingsOpeningError and starts
        // SplashActivity before date settings. The second call starts only date settings.
        TvHelper.openDateSettings(activity)
        val opened = prefs.getLong("dateSettingsOpeningError", 0)
        assertTrue(System.currentTimeMillis() - opened < 5000)
        TvHelper.openDateSettings(activity)
        assertEquals(
            listOf(splash, Settings.ACTION_DATE_SETTINGS, Settings.ACTION_DATE_SETTINGS),
            names(activity)
        )
    }

    @Test
    fun settingsFallBackWhenActivitiesAreMissing() {
        // With checkActivities on, starting an unresolvable intent throws
        // ActivityNotFoundException. The uninstalled TV components therefore fail, and each helper
        // must fall back to the generic action that the Direct package handles.
        shadowOf(app).checkActivities(true)
        tvMode()
        val activity = activity()
        installApp("com.android.settings", "com.android.settings.Direct",
            filter(Settings.ACTION_SETTINGS), filter(Settings.ACTION_WIFI_SETTINGS), filter(Settings.ACTION_DISPLAY_SETTINGS))
        TvHelper.openSettings(activity)
        TvHelper.openWifiSettings(activity, false)
        TvHelper.openDisplaySettings(activity)
        assertEquals(
            listOf(Settings.ACTION_SETTINGS, Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_DISPLAY_SETTINGS),
            started(activity).map { it.action }
        )

        // The vendor feature flag, together with a handler for the vendor settings action,
        // switches openSettings to that action.
        pm.setSystemFeature("amazon.hardware.fire_tv", true)
        installApp("com.amazon.tv.launcher", "com.amazon.tv.launcher.Settings",
            filter("amazon.intent.action.MAINSETTINGS", "android.intent.category.MAINSETTINGS"))
        TvHelper.openSettings(activity)
        assertEquals("amazon.intent.action.MAINSETTINGS", started(activity).single().action)
    }

    @Test
    fun opensStoreListingOrItsWebPage() {
        val activity = activity()
        // Without checkActivities, the store URI for the app's own package is started as is.
        TvHelper.openStoreListing(activity)
        assertEquals(Uri.parse("market://details?id=$pkg"), started(activity).single().data)

        // Now nothing handles the store scheme, so the helper falls back to the web listing, which
        // an https browser resolves. That listing is the store_web text followed by the package
        // name.
        shadowOf(app).checkActivities(true)
        installApp("com.browser", "com.browser.Main", filter(Intent.ACTION_VIEW).apply { addDataScheme("https") })
        TvHelper.openStoreListing(activity)
        assertEquals(app.getString(R.string.store_web) + pkg, started(activity).single().dataString)
    }

    @Test
    fun failedReviewPostsAnEscapedAlert() {
        val scripts = mutableListOf<String>()
        // EventDispatcher is process-wide, so this listener collects every script posted while the
        // test runs.
        val listener = EventDispatcher.register(RequestExecuteJavascriptEvent::class.java) { scripts.add(it.script) }
        try {
            // Given the Application rather than an activity, requestReview posts nothing.
            TvHelper.requestReview(app)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(scripts.isEmpty())

            // With an activity, the review request fails under Robolectric and reports the failure
            // as exactly one alert script.
            TvHelper.requestReview(activity())
            shadowOf(Looper.getMainLooper()).idle()
            val script = scripts.single()
            assertTrue(script, script.startsWith("alert('In-app request failed: ") && script.endsWith("')"))
            // Within the quotes, every single quote must follow a backslash, so the error text
            // cannot end the string literal early.
            assertFalse(script, Regex("""[^\\]'""").containsMatchIn(script.removePrefix("alert('").removeSuffix("')")))
        } finally {
            // Removing the listener by the returned entry keeps later tests' events out of this
            // list.
            EventDispatcher.unregister(listener)
        }
    }

    @Test
    fun escapesTextForASingleQuotedScriptString() {
        // Trace: an apostrophe becomes \', a double quote becomes \", a backslash is doubled, and
        // newline and carriage return become \n and \r.
        assertEquals("""it\'s \"a\" \\ line\nnext\r""", JavascriptEscaper.escape("it's \"a\" \\ line\nnext\r"))
    }

    @Test
    fun keepsPersistentDataOnExternalStorage() {
        // Without emulated external storage there is no storage directory: writes return false and
        // reads give an empty object.
        assertNull(TvHelper.getStorageDirectory(app))
        assertFalse(TvHelper.writePersistentData(JSONObject(), app))
        assertEquals("{}", TvHelper.readPersistentData(app).toString())

        val dir = app.getExternalFilesDirs(null)[0]
        // Marking the first external files directory as emulated makes it the storage directory.
        ShadowEnvironment.setExternalStorageEmulated(dir, true)
        assertEquals(dir, TvHelper.getStorageDirectory(app))
        assertEquals("{}", TvHelper.readPersistentData(app).toString())
        // Key order and non-ASCII text both survive the write and read round trip.
        assertTrue(TvHelper.writePersistentData(JSONObject().put("channel", 7).put("name", "Первый"), app))
        assertEquals("""{"channel":7,"name":"Первый"}""", TvHelper.readPersistentData(app).toString())

        // The data lives in config.txt in that directory; unparsable content reads back as an
        // empty object instead of throwing.
        File(dir, "config.txt").writeText("not json")
        assertEquals("{}", TvHelper.readPersistentData(app).toString())
    }

    @Test
    fun listsLauncherAppsWithSavedIcons() {
        installApp("com.example.player", "com.example.player.Main", filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER))
        // A plain colour drawable is enough here, because the test only checks that a non-empty
        // PNG gets written.
        pm.setApplicationIcon("com.example.player", ColorDrawable(Color.RED))
        // This package handles ACTION_SETTINGS but has no launcher filter, so it is not listed as
        // an app itself.
        installApp("com.android.settings", "com.android.settings.Settings", filter(Settings.ACTION_SETTINGS))

        val apps = TvHelper.getLauncherApps(app)
        // With no label set, the player shows its activity class name. The built-in settings item
        // comes last, with its localized title.
        assertEquals(listOf("com.example.player.Main", app.getString(R.string.launcher_settings_item_title)), apps.map { it.name })
        val player = apps[0]
        assertEquals("com.example.player", player.launchIntent.component!!.packageName)
        assertFalse(player.allowZeroUid)
        // The icon is offered both as an https URL under icons/ and as a content URI through the
        // app's provider, each ending in the package name plus .png.
        assertEquals("https://appassets.androidplatform.net/icons/com.example.player.png", player.iconUrl)
        assertEquals("content://$pkg.provider/icons/com.example.player.png", player.iconFilePath)
        assertTrue(File(IconStorage.getIconsDir(app), "com.example.player.png").length() > 0)
        val settings = apps[1]
        assertEquals(Settings.ACTION_SETTINGS, settings.launchIntent.action)
        // The built-in settings entry launches by action and sets allowZeroUid, unlike regular
        // apps.
        assertTrue(settings.allowZeroUid)

        // Passing includeDefaultSettings = false drops the settings entry and keeps the apps.
        assertEquals(listOf(player.name), TvHelper.getLauncherApps(app, includeDefaultSettings = false).map { it.name })
    }

    @Test
    fun switchesTheLauncherIcon() {
        // Both launcher entries of the package are listed as a JSON array of class names, with
        // SplashActivity first.
        assertEquals(JSONArray(listOf(splash, alias)).toString(), TvHelper.getLauncherActivitiesJson(app))
        // An empty or unknown class name is rejected with false.
        assertFalse(TvHelper.setLauncherIcon("", app))
        assertFalse(TvHelper.setLauncherIcon("$pkg.view.Unknown", app))
        // Selecting one entry enables it and disables the other; switching back reverses both
        // states.
        assertTrue(TvHelper.setLauncherIcon(alias, app))
        val state = { name: String -> app.packageManager.getComponentEnabledSetting(ComponentName(pkg, name)) }
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(alias))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(splash))
        assertTrue(TvHelper.setLauncherIcon(splash, app))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(alias))
    }

    @Test
    fun checksTheServerConnection() {
        // Port 0 lets the system choose a free port. The handler answers every path with 200 and
        // no body, which is what the length of -1 means.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
        server.start()
        try {
            // The override points getServerUrl at the local server, and @After clears it.
            System.setProperty("appConfig.serverUrl", "http://127.0.0.1:${server.address.port}/")
            assertEquals(listOf(true), checkConnection())
        } finally {
            // Stopping with no delay releases the port before the next test runs.
            server.stop(0)
        }
    }

    @Test
    fun reportsNoConnectionWhenNothingListens() {
        // Binding port 0 and then closing the socket leaves a port with no listener, so the
        // probe's connection is refused.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("appConfig.serverUrl", "http://127.0.0.1:$port/")
        assertEquals(listOf(false), checkConnection())
    }

    private fun checkConnection(): List<Boolean> {
        val results = mutableListOf<Boolean>()
        TvHelper.checkServerConnection(CoroutineScope(Dispatchers.Default), app) {
            // The callback must run on the main thread even though the check is launched in a
            // Default-dispatcher scope.
            assertEquals(Looper.getMainLooper(), Looper.myLooper())
            results.add(it)
        }
        // Stops waiting at the first result, so the list holds whatever had arrived by then.
        idleUntil { results.isNotEmpty() }
        return results
    }

    @Test
    fun serverUrlMustBeSetAndHttp() {
        // Without an override, the URL comes from the bundled settings.
        assertEquals("http://127.0.0.1:8000/", TvHelper.getServerUrl(app))
        // An empty property is non-null, so AppConfig never opens the file. Trimming leaves it
        // empty, setting() returns null, and getServerUrl reports an empty string.
        System.setProperty("appConfig.serverUrl", "")
        assertEquals("", TvHelper.getServerUrl(app))
        // A non-http scheme throws IllegalArgumentException carrying the localized error text.
        System.setProperty("appConfig.serverUrl", "ftp://127.0.0.1/")
        val error = runCatching { TvHelper.getServerUrl(app) }.exceptionOrNull()
        assertEquals(app.getString(R.string.error_incorrect_server_url), (error as IllegalArgumentException).message)
    }

    @Test
    fun choosesTheActivePlayer() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // With no stored choice the default player is returned; a known stored value is kept, and
        // an unknown one falls back to the default.
        assertEquals("exoplayer", TvHelper.getActivePlayer(app, prefs))
        prefs.edit().putString("activePlayer", "libvlc_mediacodec").apply()
        assertEquals("libvlc_mediacodec", TvHelper.getActivePlayer(app, prefs))
        prefs.edit().putString("activePlayer", "mplayer").apply()
        assertEquals("exoplayer", TvHelper.getActivePlayer(app, prefs))
    }

    /**
     * Records proceed and cancel calls in order, so the test can tell which path each button took.
     */
    private class Handler : SslErrorHandler() {
        val calls = mutableListOf<String>()
        override fun proceed() { calls.add("proceed") }
        override fun cancel() { calls.add("cancel") }
    }

    /**
     * Every dialog here uses SSL_EXPIRED; the certificate only fills the constructor.
     */
    private fun sslError(code: Int) =
        SslError(code, SslCertificate("host", "issuer", "2020-01-01", "2021-01-01"), "https://host/")

    /**
     * Returns the latest dialog shown, or null after reset() when onSslError proceeded without
     * showing one.
     */
    private fun sslDialog(handler: Handler, onCancel: DialogInterface.OnCancelListener = DialogInterface.OnCancelListener {}): AlertDialog? {
        val activity = activity()
        TvHelper.onSslError(activity, handler, sslError(SslError.SSL_EXPIRED), StbDialogs(activity), onCancel)
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun sslErrorDialogButtons() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        val handler = Handler()
        var cancelled = 0
        var dialog = sslDialog(handler) { cancelled++ }!!
        // SSL_EXPIRED selects the expired-certificate text.
        assertEquals(app.getString(R.string.webview_ssl_error_text_expired), shadowOf(dialog).message)
        // Continue proceeds and only dismisses, so onCancel is not called.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        dialog = sslDialog(handler) { cancelled++ }!!
        // Cancel goes through dialog.cancel() into the cancel listener, which calls
        // handler.cancel() and then onCancel; the looper is idled so the listener runs.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("proceed", "cancel"), handler.calls)
        assertEquals(1, cancelled)
        // Neither of those buttons stores the always-continue flag.
        assertFalse(prefs.getBoolean("preferenceSslErrorIgnore", false))

        // Always-continue stores the flag and proceeds, adding the third call.
        sslDialog(handler)!!.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs.getBoolean("preferenceSslErrorIgnore", false))
        // reset() clears the remembered dialog, so the null result below proves no new dialog was
        // shown.
        ShadowAlertDialog.reset()
        assertNull(sslDialog(handler))
        // With the flag stored, onSslError proceeds directly, which is the fourth call.
        assertEquals(listOf("proceed", "cancel", "proceed", "proceed"), handler.calls)
    }

    @Test
    fun admitsOnlyAllowedModels() {
        // This list admits the test device's model, so SplashActivity stays open.
        System.setProperty("appConfig.allowedModels", "AFT, robo")
        assertFalse(Robolectric.buildActivity(SplashActivity::class.java).setup().get().isFinishing)

        // This list leaves the model out, so SplashActivity finishes and starts exactly one
        // GreetingsDialog.
        System.setProperty("appConfig.allowedModels", "AFT,MiBOX")
        val splashActivity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(splashActivity.isFinishing)
        val greetings = started(splashActivity).single()
        assertEquals(GreetingsDialog::class.java.name, greetings.component!!.className)

        // Launching GreetingsDialog with that intent shows the not-allowed message. OK dismisses
        // it, and after idling, the dismiss listener has finished the activity.
        val dialogActivity = Robolectric.buildActivity(GreetingsDialog::class.java, greetings).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.device_not_allowed), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialogActivity.isFinishing)
    }

    @Test
    fun reportsOwnInfo() {
        // The meta-data string, version code and icon come from the app's manifest.
        assertEquals("stb", TvHelper.getMetaDataString(app))
        assertEquals(1, TvHelper.getVersionCode(app))
        assertEquals(R.drawable.ic_launcher, TvHelper.getAppIconResId(app))
        // With the meta-data bundle removed, the string falls back to empty.
        pm.getInternalMutablePackageInfo(pkg).applicationInfo!!.metaData = null
        assertEquals("", TvHelper.getMetaDataString(app))
    }

    @Test
    fun clearsTheLaunchIntent() {
        // The intent carries an action, data, an extra and a flag, so each reset can be checked.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("tv://channel/1"))
            .putExtra("channel", 1).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setClassName(pkg, splash)
        val activity = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        TvHelper.clearIntentExtras(activity)
        // Extras may be null after clearing, which also counts as empty.
        assertTrue(activity.intent.extras?.isEmpty ?: true)
        // The action becomes an empty string rather than null, while data is cleared to null and
        // the flags to zero.
        assertEquals("", activity.intent.action)
        assertNull(activity.intent.data)
        assertEquals(0, activity.intent.flags)
    }
}
