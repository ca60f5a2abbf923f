/*
 * Gathers static helpers for a set-top-box app: device detection (TV mode, leanback flag, HDMI,
 * CPU speed, system properties), launching system settings screens through fallback chains,
 * launcher-icon and home-launcher handling, listing other launchable apps with cached icons, and
 * small persistence and config reads. Most helpers are standalone and take a Context or Activity
 * from the caller. Settings launches share three entry points: openSettingsScreen catches
 * failures, launchSettingsDirect lets them propagate, and launchIntentGuarded first wakes
 * SplashActivity based on a timestamp kept in default shared preferences. Persistent JSON lives in
 * config.txt under the directory picked by getStorageDirectory, so the read and write helpers both
 * depend on that choice.
 */
package unnamed

import android.app.Activity
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.webkit.SslErrorHandler
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.RandomAccessFile
import java.util.Locale
import java.util.Scanner
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.dienet.wolfy.tv.androidstb.R
import ru.dienet.wolfy.tv.androidstb.util.events.RequestExecuteJavascriptEvent
import ru.dienet.wolfy.tv.androidstb.view.GreetingsDialog
import ru.dienet.wolfy.tv.androidstb.view.SplashActivity
import ru.dienet.wolfy.tv.androidstb.view.StbDialogs

object TvHelper {
    @JvmStatic
    fun isDefaultLauncher(context: Context): Boolean {
        // Compares with the package of the resolved HOME activity; getDefaultLauncherPackage
        // returns "" when no default is set, so this is false in that case.
        return context.packageName == getDefaultLauncherPackage(context)
    }

    @JvmStatic
    fun isTelevisionApi26Plus(context: Context): Boolean {
        // Both conditions must hold: API level 26 (O) or later and a UI mode type of television.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isTelevision(context)
    }

    @JvmStatic
    fun hasTvLauncherSettings(context: Context): Boolean {
        // An explicit component is used, so the result only says whether that exact settings
        // activity exists, not whether any home settings screen exists.
        val tvLauncherSettings = Intent().apply {
            component = ComponentName(
                "com.google.android.tvlauncher",
                "com.google.android.tvlauncher.settings.HomeScreenSettingsActivity"
            )
        }
        return context.packageManager.resolveActivity(tvLauncherSettings, 0) != null
    }

    @JvmStatic
    fun isHdmiConnected(): Boolean {
        // The first path is tried, and the second is used only when the first file does not exist.
        val hdmiStateFile = "/sys/devices/virtual/switch/hdmi/state"
        val switchClassStateFile = "/sys/class/switch/hdmi/state"

        var file = File(hdmiStateFile)
        if (!file.exists()) file = File(switchClassStateFile)

        // Reads the first integer in the state file; any positive value means connected, and a
        // missing file, an unreadable file or non-numeric content all return false.
        try {
            val sc = Scanner(file)
            val value = sc.nextInt()
            sc.close()
            if (value > 0) return true
        } catch (_: Exception) {
        }

        return false
    }

    @JvmStatic
    fun hasPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun isLeanbackDevice(context: Context): Boolean {
        // True if either the manifest meta-data flag is set or the is_tv_device boolean resource
        // is true, so a resource qualifier alone can mark the device as leanback.
        return (isLeanbackMetaFlagSet(context) || context.resources.getBoolean(R.bool.is_tv_device))
    }

    @JvmStatic
    fun isTelevision(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // Relies on the current UI mode type rather than on package features, so the answer can
        // change with the device's mode.
        return uiModeManager.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
    }

    @JvmStatic
    fun openDateSettings(activity: Activity) {
        // Goes through launchIntentGuarded, so SplashActivity may be started before the date
        // settings screen, depending on the stored timestamp.
        launchIntentGuarded(
            activity,
            Intent(Settings.ACTION_DATE_SETTINGS)
        )
    }

    @JvmStatic
    fun openHomeSettings(context: Context) {

        // On API 29 (Q) and below, the home chooser is reached by firing a HOME intent; on newer
        // versions the dedicated home settings screen is used.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            // SplashActivity is disabled while the HOME intent is sent, so this app's own activity
            // cannot be chosen as the target and the system picks or offers another home activity.
            val myActivityComponent =
                ComponentName(context, SplashActivity::class.java)
            context.packageManager.setComponentEnabledSetting(
                myActivityComponent,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )

            // Must come between the disable and enable calls; moving it after the re-enable would
            // let the HOME intent resolve back to this app.
            context.startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))

            // Re-enables the splash component right after startActivity returns, so the app stays
            // launchable and selectable as home.
            context.packageManager.setComponentEnabledSetting(
                myActivityComponent,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
        } else {

            // The intent is resolved before starting it, so a missing handler is logged instead of
            // thrown; the catch covers a handler that disappears between the resolve and the
            // start.
            val intent = Intent(Settings.ACTION_HOME_SETTINGS)

            // Проверяем, есть ли подходящая Activity для обработки Intent
            context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.let {
                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            } ?: run {
                Log.e("LauncherSelector", "Activity not found for intent: ${intent.action}")
            }
        }
    }

    @JvmStatic
    fun openDisplaySettings(activity: Activity) {

        // On TV, the TV settings display activity is targeted explicitly; any failure falls back
        // to the generic display settings action, which itself can still throw.
        if (isTelevision(activity)) {
            try {
                val componentName = ComponentName(
                    "com.android.tv.settings",
                    "com.android.tv.settings.device.display.DisplayActivity"
                )


                // The explicit component is launched as a launcher entry in a new task, with the
                // task reset if needed.
                val displayIntent = Intent(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_LAUNCHER)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    component = componentName
                }
                activity.startActivity(displayIntent)
            } catch (e: Exception) {
                // The fallback has no catch, so a device without a display settings handler throws
                // to the caller.
                launchSettingsDirect(activity, Settings.ACTION_DISPLAY_SETTINGS)
            }
        } else {
            openSettingsScreen(activity, Settings.ACTION_DISPLAY_SETTINGS)
        }
    }


    /**
     * Tries the vendor settings component first, then the vendor MAINSETTINGS action, and logs
     * rather than throws when neither can be started.
     */
    private fun openFireTvSettings(activity: Activity, packageManager: PackageManager) {
        val settingsIntent = Intent().apply {
            component = ComponentName(
                "com.amazon.tv.launcher",
                "com.amazon.tv.launcher.ui.MainSettingsActivity"
            )
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP)
        }

        try {
            activity.startActivity(settingsIntent)
        } catch (_: Exception) {
            // The second attempt is resolved against the package manager before it is started, so
            // an unhandled action is only logged.
            val mainSettingsIntent = Intent("amazon.intent.action.MAINSETTINGS").apply {
                addCategory("android.intent.category.MAINSETTINGS")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP)
            }

            if (mainSettingsIntent.resolveActivity(packageManager) != null) {
                try {
                    activity.startActivity(mainSettingsIntent)
                } catch (e: Exception) {
                    Logger.logErrorAt(e, Logger.ModuleLocation.EXTERNAL, "openFireTvSettings")
                }
            } else {
                Log.e("openFireTvSettings", "Can not resolve amazon.intent.action.MAINSETTINGS")
            }
        }
    }

    @JvmStatic
    fun openStoreListing(context: Context) {
        val packageName = context.packageName

        // Each URI is the resource prefix with the package name appended; the web URI is used only
        // when no activity handles the market URI, and a failure there is not caught.
        val marketString = context.getString(R.string.store_market) + packageName
        val marketUri: Uri = Uri.parse(marketString)

        val webString = context.getString(R.string.store_web) + packageName
        val webUri: Uri = Uri.parse(webString)

        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, marketUri)
            )
        } catch (e: ActivityNotFoundException) {
            // Если Google Play недоступен, открываем в браузере
            context.startActivity(
                Intent(Intent.ACTION_VIEW, webUri)
            )
        }
    }

    @JvmStatic
    fun openSettings(activity: Activity) {

        if (isTelevision(activity)) {
            val packageManager = activity.packageManager

            // Detected either by the system feature flag or by a model-name substring; a match
            // skips the generic TV settings chain entirely.
            val isFireTV =
                packageManager.hasSystemFeature("amazon.hardware.fire_tv") ||
                        Build.MODEL.contains("AFT") || Build.MODEL.contains("KFTV")

            if (isFireTV) {
                openFireTvSettings(activity, packageManager)
                return
            }

            // The NEW_TASK and PREVIOUS_IS_TOP flags stay on this intent, and they are reused when
            // its component is swapped to the generic settings activity further down.
            val settingsIntent = Intent().apply {
                component = ComponentName(
                    "com.android.tv.settings",
                    "com.android.tv.settings.MainSettings"
                )
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP)
            }

            try {
                activity.startActivity(settingsIntent)
            } catch (e: Exception) {
                // Second step of a four-step chain: explicit TV MainSettings, then the TV settings
                // package launch intent, then the generic settings component, then the
                // ACTION_SETTINGS action. Each step runs only if the previous one threw.
                try {
                    // on non google tv devices, startActivity throws an exception saying
                    // there is no activity com.android.tv.settings.MainSettings, so we open the standard one
                    activity.startActivity(packageManager.getLaunchIntentForPackage("com.android.tv.settings"))
                } catch (e: RuntimeException) {
                    Logger.log("tv.settings not found!")

                    // Reuses settingsIntent with only the component replaced.
                    try {
                        settingsIntent.component = ComponentName(
                            "com.android.settings",
                            "com.android.settings.Settings"
                        )
                        activity.startActivity(settingsIntent)
                    } catch (ee: Exception) {
                        ee.printStackTrace()
                        Logger.log("android.settings not found!")
                        // Last resort; it is not caught, so a failure here reaches the caller.
                        launchSettingsDirect(activity, Settings.ACTION_SETTINGS)
                    }
                }
            }
        } else {
            launchSettingsDirect(activity, Settings.ACTION_SETTINGS)
        }
    }

    @JvmStatic
    fun openWifiSettings(activity: Activity, shouldOpenWifiTab: Boolean) {
        // On TV, shouldOpenWifiTab goes straight to the Wi-Fi screen. Otherwise the wireless
        // settings screen is tried first, and the Wi-Fi screen is the fallback.
        if (isTelevision(activity)) {
            if (shouldOpenWifiTab) {
                launchSettingsDirect(activity, Settings.ACTION_WIFI_SETTINGS)
                return
            }

            try {
                activity.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
            } catch (e: Exception) {
                launchSettingsDirect(activity, Settings.ACTION_WIFI_SETTINGS)
            }

        } else {
            openSettingsScreen(activity, Settings.ACTION_WIFI_SETTINGS)
        }
    }

    @JvmStatic
    private fun openSettingsScreen(activity: Activity, actionSettings: String) {
        // Unlike launchSettingsDirect, this path goes through launchIntentGuarded and swallows any
        // exception after logging it.
        val intent = Intent(actionSettings)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            launchIntentGuarded(activity, intent)
        } catch (e: Exception) {
            Logger.logError(e, Logger.ModuleLocation.TV_HELPER)
        }
    }

    @JvmStatic
    private fun launchSettingsDirect(activity: Activity, actionSettings: String) {
        // No error handling: callers either catch around it or let the exception propagate.
        val intent = Intent(actionSettings)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    @JvmStatic
    private fun launchIntentGuarded(activity: Activity, intent: Intent) {
        // Uses the default shared preferences, the same store onSslError reads, to keep the
        // last-launch timestamp.
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        startIntentWithErrorTracking(activity, prefs, intent)
    }

    @JvmStatic
    fun startIntentWithErrorTracking(
        activity: Activity,
        sharedPrefs: SharedPreferences,
        intent: Intent?
    ) {
        // Default 0 makes the first call always pass the check. Example: a stored value of 10000
        // ms ago skips the splash, while 15000 ms ago starts it again.
        val lastErrorTimestamp = sharedPrefs.getLong("dateSettingsOpeningError", 0)
        if (System.currentTimeMillis() - lastErrorTimestamp > 12000) {
            // SplashActivity is started without animation before the target intent, so it sits
            // beneath the settings screen in the back stack.
            val wakeAppIntent =
                Intent(activity, SplashActivity::class.java).apply {
                    setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                }
            try {
                activity.startActivity(wakeAppIntent)
            } catch (e: ActivityNotFoundException) {
            }
        }

        // If this throws, the timestamp below is not written, so the next call will start
        // SplashActivity again.
        activity.startActivity(intent)

        // Records the time of this launch under the preference key read above, which restarts the
        // 12000 ms window.
        sharedPrefs.edit {
            putLong("dateSettingsOpeningError", System.currentTimeMillis())
        }

    }

    @JvmStatic
    fun getAverageMaxCpuFreqMhz(cores: Int): Int {
        // Returns the mean of per-core maximum frequencies in MHz, or -1 if no core could be read.
        var count = 0
        var sum = 0
        // Up to three passes over all cores; another pass happens only while no core has produced
        // a value yet.
        for (i in 0..2) {
            for (core in 0 until cores) {
                try {
                    // The English locale keeps the core index in ASCII digits whatever the default
                    // locale is.
                    val path = String.format(
                        Locale.ENGLISH,
                        "/sys/devices/system/cpu/cpu%d/cpufreq/cpuinfo_max_freq",
                        core
                    )
                    val reader = RandomAccessFile(path, "r")
                    val line = reader.readLine()
                    if (null != line && line.isNotEmpty()) {
                        val cur = line.toInt()
                        if (cur > 0) {
                            // The file value is in kHz and is truncated to whole MHz here. For
                            // example, 1800000 becomes 1800 and 1499999 becomes 1499.
                            sum += (cur / 1000)
                            ++count
                        }
                    }
                    reader.close()
                } catch (_: Throwable) {
                }
            }
            // Any successful read ends the retries, even if other cores failed.
            if (count > 0) break
        }
        // The float division is rounded up. Example: 1800 and 1401 give 3201 / 2 = 1600.5, which
        // becomes 1601.
        return if (0 == count) -1
        else ceil(sum / count.toFloat()).toInt()
    }

    @JvmStatic
    fun readPersistentData(context: Context): JSONObject {
        // Never throws. No storage directory, a missing config.txt and invalid JSON all yield an
        // empty JSONObject.
        val extStorageDirectory = try {
            getStorageDirectory(context)
        } catch (e: Exception) {
            Log.d("readPersistentData", e.toString())
            null
        }
        if (extStorageDirectory != null) {
            return try {
                // Reads the whole file as text; use closes the reader even when reading fails.
                val content = File(extStorageDirectory, "config.txt").bufferedReader().use {
                    it.readText()
                }
                JSONObject(content)
            } catch (e: Exception) {
                Log.d("readPersistentData", e.toString())
                JSONObject()
            }
        }
        return JSONObject()
    }

    @JvmStatic
    fun requestReview(context: Context) {
        if (context !is Activity) {
            Logger.log("Context is not an instance of Activity")
            return
        }
        // The review flow needs an Activity, which is why other contexts return early above; if
        // the request succeeds but yields no ReviewInfo, nothing is launched or reported.
        val manager = ReviewManagerFactory.create(context)
        manager.requestReviewFlow()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val reviewInfo: ReviewInfo? = task.result
                    if (reviewInfo != null) {
                        manager.launchReviewFlow(context, reviewInfo)
                            .addOnFailureListener { e ->
                                Logger.log("Rating failed: " + e.message)
                                // Failures are shown to the web UI as a JavaScript alert. The
                                // message is escaped first so that quotes in it cannot break the
                                // alert string; a null message gives the text "null".
                                EventDispatcher.post(
                                    RequestExecuteJavascriptEvent(
                                        "alert('Rating failed: ${e.message?.let { JavascriptEscaper.escape(it) }}')"
                                    )
                                )
                            }
                            .addOnCompleteListener {
                                Logger.log("Review completed")
                            }
                    }
                }
            }
            .addOnFailureListener { e ->
                Logger.log("In-app request failed: " + e.message)
                // Same reporting as the launch failure, used when the review info itself cannot be
                // obtained.
                EventDispatcher.post(
                    RequestExecuteJavascriptEvent(
                        "alert('In-app request failed: ${e.message?.let { JavascriptEscaper.escape(it) }}')"
                    )
                )
            }
    }

    /**
     * Enables the launcher activity (or alias) named [iconName] and disables the other ones.
     */
    @JvmStatic
    @Throws(PackageManager.NameNotFoundException::class)
    fun setLauncherIcon(iconName: String, context: Context): Boolean {
        // Rejects names that are empty or not among this app's launcher entries, so no component
        // state changes in those cases.
        if (iconName.isEmpty()) return false
        val activityNames = getLauncherActivityNames(context)
        if (!activityNames.contains(iconName)) return false
        // Exactly one entry ends up enabled. DONT_KILL_APP keeps the process alive while the
        // components are toggled.
        for (name in activityNames) {
            context.packageManager.setComponentEnabledSetting(
                ComponentName(context.packageName, name),
                if (name == iconName) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
        }
        return true
    }

    @JvmStatic
    fun writePersistentData(data: JSONObject, context: Context): Boolean {
        try {
            // Returns false when no storage directory is available or on any I/O failure; on
            // success, config.txt is fully replaced with the JSON text.
            val extStorageDirectory = getStorageDirectory(context)
            if (extStorageDirectory != null) {
                File(extStorageDirectory, "config.txt").createNewFile()
                val myFile = File(extStorageDirectory, "config.txt")
                // Opening a FileOutputStream truncates the file, so no old content stays behind a
                // shorter new document.
                val fOut = FileOutputStream(myFile)
                val writer = BufferedWriter(OutputStreamWriter(fOut, Charsets.UTF_8), DEFAULT_BUFFER_SIZE)

                writer.use {
                    it.write(data.toString())
                }
            } else return false

        } catch (t: Exception) {
            Log.d("writePersistentData", t.toString())
            return false
        }

        return true
    }

    @JvmStatic
    fun checkServerConnection(coroutineScope: CoroutineScope, context: Context, onResult: (Boolean) -> Unit) {
        // The reachability check runs on the IO dispatcher, and the callback is always delivered
        // on Main. Any exception, including the IllegalArgumentException from getServerUrl,
        // reports false.
        coroutineScope.launch(Dispatchers.IO) {
            val connected: Boolean =
                try {
                    // When no server URL is configured, this is "" rather than an exception, and
                    // the empty string is passed on to the reachability check.
                    val url = getServerUrl(context)
                    ServerConnection.isReachable(context, url)
                } catch (e: Exception) {
                    false
                }

            withContext(Dispatchers.Main) {
                onResult(connected)
            }
        }
    }

    @JvmStatic
    fun clearIntentExtras(activity: Activity) {
        // Empties extras, action, data and flags on the activity's current intent, so later reads
        // of activity.intent see none of the original request.
        val intent = activity.intent
        intent.replaceExtras(Bundle())
        intent.setAction("")
        intent.setData(null)
        intent.setFlags(0)
        activity.setIntent(intent)
    }


    @JvmStatic
    fun getStorageDirectory(context: Context): File? {
        var storageDir: File? = null
        var privateContextMediaDir: File? = null
        // getExternalFilesDirs may hold null entries for volumes that are not mounted; those are
        // filtered out below.
        val privateAppDirs = context.getExternalFilesDirs(null)

        // No access granted
        if (null == privateAppDirs) {
            Log.d("External storage", "no access granted")
            return null
        }
        // Non-emulated removable storage wins, and the emulated (internal) directory is the
        // fallback. If several volumes match, the last one in the array is kept.
        for (dir in privateAppDirs.filterNotNull()) {
            val storageIsRemovable = Environment.isExternalStorageRemovable(dir)
            if (Environment.isExternalStorageEmulated(dir)) privateContextMediaDir = dir
            else if (storageIsRemovable) storageDir = dir

        }

        // Null when no entry is either emulated or removable.
        return storageDir ?: privateContextMediaDir
    }

    @Throws(PackageManager.NameNotFoundException::class)
    private fun getLauncherActivityNames(context: Context): List<String> {
        // With no resolvable launch activity, the result is an empty list, so setLauncherIcon then
        // rejects every name.
        val targetActivity = getLauncherTargetActivity(context) ?: return emptyList()

        // API 21 (LOLLIPOP) and up also queries leanback launcher entries, so aliases exposed only
        // to TV launchers are found too.
        val intentCategories =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                listOf(
                    Intent.CATEGORY_LAUNCHER,
                    Intent.CATEGORY_LEANBACK_LAUNCHER
                )
            } else {
                listOf(Intent.CATEGORY_LAUNCHER)

            }
        // Results of both queries are collected, then reduced to aliases in this package whose
        // targetActivity is the launch target. The target is put first, and duplicates found by
        // both queries are removed. Example: target Main with aliases A and B under both
        // categories gives [Main, A, B].
        val matchingResolveInfos = mutableListOf<ResolveInfo>()
        for (category in intentCategories) {
            val intent = Intent()
                .setAction(Intent.ACTION_MAIN)
                .addCategory(category)
                .setPackage(context.packageName) // Only need to resolve activities in our own package

            // MATCH_DISABLED_COMPONENTS includes aliases that are currently disabled, which
            // setLauncherIcon needs in order to switch to them.
            matchingResolveInfos.addAll(
                context.packageManager.queryIntentActivities(
                    intent,
                    PackageManager.MATCH_DISABLED_COMPONENTS
                )
            )
        }

        // On FireTV the launcher and leanback launcher categories are both queried,
        // so both categories are required
        return matchingResolveInfos
            .map { it.activityInfo }
            .filter { it.packageName == context.packageName }
            .filter { it.targetActivity == targetActivity }
            .map { it.name }
            .let { (listOf(targetActivity) + it).distinct() } // Ensure at least one entry is present
    }

    /**
     * The same names as getLauncherActivityNames, serialized as a JSON array string such as
     * ["Main","A"].
     */
    @JvmStatic
    @Throws(PackageManager.NameNotFoundException::class)
    fun getLauncherActivitiesJson(context: Context) =
        JSONArray(getLauncherActivityNames(context)).toString()

    /**
     * Returns the string resource referenced by the app's meta-data entry.
     *
     * @param context   context to retrieve from other resources
     * @return meta data string, or an empty string if it cannot be read
     */
    @JvmStatic
    fun getMetaDataString(context: Context): String {
        // Returns "" when the meta-data bundle is missing, the key is absent (getInt gives 0,
        // which getString rejects) or the id is not a string resource.
        return try {
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA,
            )
            val metaId = appInfo.metaData.getInt("com.microimpuls.meta")
            context.resources.getString(metaId)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Uses the integer versionCode field of PackageInfo and throws NameNotFoundException if the
     * package lookup fails.
     */
    @JvmStatic
    @Throws(PackageManager.NameNotFoundException::class)
    fun getVersionCode(context: Context) =
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode

    @JvmStatic
    private fun getDefaultLauncherPackage(context: Context): String {
        // Returns the package of the default HOME activity, or "" when there is none.
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)
        val res: ResolveInfo? =
            context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        // With no handler at all, the result is null; with several handlers and no default,
        // resolveActivity returns the system chooser instead.
        if (res == null) {
            return ""
        } else {
            val launchers = context.packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
            )
            // The resolved activity counts only if its package is among the real HOME handlers, so
            // a chooser result gives "".
            val defaultResolveInfo =
                launchers.firstOrNull { it.activityInfo.packageName == res.activityInfo.packageName }

            return if (defaultResolveInfo != null) {
                val currentLauncherPackage = defaultResolveInfo.activityInfo.packageName
                Log.d("DefaultLauncher", currentLauncherPackage)
                currentLauncherPackage
            } else {
                ""
            }

        }
    }

    @JvmStatic
    fun getLauncherApps(
        context: Context,
        includeDefaultSettings: Boolean = true
    ): MutableList<LauncherApp> {
        // Builds one LauncherApp per launcher activity of other packages. A package with two
        // launcher activities yields two entries that share the same launch intent.
        val manager = context.packageManager
        val apps = mutableListOf<LauncherApp>()
        val myPackageName = context.packageName
        // Icon URLs point at the app-assets host with the icons directory name as the path prefix,
        // so the page loads icons by URL rather than by file path.
        val assetsDir = "https://appassets.androidplatform.net/${IconStorage.getIconsDir(context).name}"
        val authority = context.packageName + ".provider"
        val intent = Intent(Intent.ACTION_MAIN, null).also {
            it.addCategory(Intent.CATEGORY_LAUNCHER)
        }
        // Flag 0 queries only enabled LAUNCHER activities across all packages.
        val availableActivities = manager.queryIntentActivities(intent, 0)

        var settingsExist = false
        val settingsIntent = Intent(Settings.ACTION_SETTINGS)
        val settingsLauncher = manager.resolveActivity(settingsIntent, 0)
        for (launcherActivity in availableActivities) {
            val appPackageName = launcherActivity.activityInfo.packageName
            // Skips this app itself and any package without a launch intent.
            if (appPackageName == myPackageName) continue

            // Get the launch intent for this package
            val launchIntent = manager.getLaunchIntentForPackage(appPackageName) ?: continue
            val appName = launcherActivity.loadLabel(manager).toString()

            addLauncherApp(
                context = context,
                assetsDir = assetsDir,
                authority = authority,
                apps = apps,
                appPackageName = appPackageName,
                appName = appName,
                launchIntent = launchIntent,
                allowZeroUid = false
            )
            // Notes whether the settings app already showed up as an ordinary launcher entry, so
            // it is not added twice.
            if (appPackageName == settingsLauncher?.activityInfo?.packageName) {
                settingsExist = true
            }
        }
        // Settings is appended under a localized title, with the ACTION_SETTINGS intent rather
        // than a package launch intent, only when it resolved, was not already listed, and
        // includeDefaultSettings is true.
        if (!settingsExist && settingsLauncher != null && includeDefaultSettings) {
            val appPackageName = settingsLauncher.activityInfo.packageName
            val appName = context.getString(R.string.launcher_settings_item_title)
            addLauncherApp(
                context = context,
                assetsDir = assetsDir,
                authority = authority,
                apps = apps,
                appPackageName = appPackageName,
                appName = appName,
                launchIntent = settingsIntent,
                allowZeroUid = true
            )
        }
        return apps
    }

    @JvmStatic
    private fun addLauncherApp(
        context: Context,
        assetsDir: String,
        authority: String,
        apps: MutableList<LauncherApp>,
        appPackageName: String,
        appName: String,
        launchIntent: Intent,
        allowZeroUid: Boolean,
    ) {
        // The freshly loaded icon is written back through AppIconCache, presumably under
        // IconStorage's directory that the URLs below expect; a null icon skips the save.
        val icoBitmap = AppIconCache.loadIcon(context, appPackageName)
        icoBitmap?.let {
            AppIconCache.saveIcon(context, appPackageName, it)
        }

        // The URL is built whether or not an icon was saved, so it can point at a missing file.
        val iconUrl = "$assetsDir/$appPackageName.png"

        // getUriForFile throws when the file lies outside the provider's configured paths; the
        // path is then left as "".
        val iconFilePath = try {
            val iconUri: Uri = FileProvider.getUriForFile(
                context,
                authority,
                File(IconStorage.getIconsDir(context), "$appPackageName.png")
            )
            iconUri.toString()
        } catch (e: Exception) {
            ""
        }

        val launcherApp = LauncherApp(
            appName,
            iconUrl,
            iconFilePath,
            launchIntent,
            allowZeroUid
        )

        apps.add(launcherApp)
    }

    @Throws(PackageManager.NameNotFoundException::class)
    private fun getLauncherTargetActivity(context: Context): String? {
        val packageManager = context.packageManager
        // Null when this package has no launch intent or the intent has no explicit component.
        val launchIntent = packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        val component = launchIntent.component ?: return null
        // MATCH_DISABLED_COMPONENTS lets a disabled alias be inspected too. An alias reports its
        // targetActivity, and a real activity reports its own name.
        val activityInfo = packageManager.getActivityInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS)
        return activityInfo.targetActivity ?: activityInfo.name
    }

    @JvmStatic
    fun getServerUrl(context: Context): String {
        val serverUrlPattern = AppConfig().getServerUrl()
        if (serverUrlPattern.isNullOrEmpty()) {
            Logger.reportError(
                IllegalArgumentException(context.getString(R.string.error_missing_server_url)),
                context.getString(R.string.url_pattern_location_solution),
            )
            return ""
        }
        if (serverUrlPattern.contains("http://") || serverUrlPattern.contains("https://")) {
            return serverUrlPattern
        } else {
            throw IllegalArgumentException(context.getString(R.string.error_incorrect_server_url))
        }
    }

    @JvmStatic
    fun getActivePlayer(context: Context, sharedPrefs: SharedPreferences): String {
        // The stored value is the starting point, with the default-player resource as the
        // fallback.
        var activePlayer = sharedPrefs.getString(
            "activePlayer",
            context.getString(R.string.pref_default_active_player),
        )
        // When the resource flag is set, the stored choice is reset once per new app version.
        // Example: version 120 with a stored override version of 110 resets to the default and
        // stores 120, and later calls on version 120 keep the user's choice.
        if (context.resources.getBoolean(R.bool.activePlayerMustBeReSet)) {
            var versionCode = 0
            try {
                versionCode = getVersionCode(context)
            } catch (e: PackageManager.NameNotFoundException) {
                //Should never happen
            }
            // A failed version lookup leaves versionCode 0, which never exceeds the stored value,
            // so no reset happens.
            if (versionCode > sharedPrefs.getInt("activePlayerPrefsOverrideVersion", 0)) {
                sharedPrefs.edit {
                    activePlayer = context.getString(R.string.pref_default_active_player)
                    putString(
                        "activePlayer",
                        activePlayer
                    )
                    putInt("activePlayerPrefsOverrideVersion", versionCode)
                }
            }
        }
        // Any value outside this set, including null, is replaced by "exoplayer", so the result is
        // always one of these four names.
        val OPT_ACTIVE_PLAYERS = listOf(
            "exoplayer", "libvlc", "libvlc_mediacodec", "native"
        )

        if (!OPT_ACTIVE_PLAYERS.contains(activePlayer)) {
            activePlayer = "exoplayer"
        }

        return activePlayer ?: context.getString(R.string.pref_default_active_player)
    }

    private fun runGetProp(property: String): String {
        // Stays "" if the process cannot start or prints nothing.
        var line = ""
        try {
            val process = ProcessBuilder("/system/bin/getprop", property)
                .redirectErrorStream(true).start()
            val br = BufferedReader(InputStreamReader(process.inputStream))
            while (true) {
                // Keeps only the last line of the command's output.
                line = br.readLine() ?: break
            }
            process.destroy()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return line
    }

    @JvmStatic
    fun getSystemProperty(property: String): String {
        var result: String? = null
        try {
            // Calls the hidden SystemProperties.get(String) by reflection; if reflection fails,
            // the getprop command is run instead.
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java)
            result = get.invoke(null, property) as String
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The fallback runs only when reflection threw; an empty string from reflection is
        // returned as is.
        return result ?: runGetProp(property) //fallback
    }

    @JvmStatic
    fun onSslError(
        context: Context,
        handler: SslErrorHandler?,
        error: SslError,
        stbDialogs: StbDialogs?,
        onErrorDialogCancelledListener: DialogInterface.OnCancelListener,
    ) {
        Logger.logToModule("SSL Error on retrieve url ${error.url}", Logger.ModuleLocation.EXTERNAL)
        val errorCode = error.primaryError
        // Only the primary error picks the message; any unlisted code gets the unspecified text.
        val messageId = when (errorCode) {
            SslError.SSL_DATE_INVALID -> R.string.webview_ssl_error_text_date_invalid
            SslError.SSL_EXPIRED -> R.string.webview_ssl_error_text_expired
            SslError.SSL_IDMISMATCH -> R.string.webview_ssl_error_text_id_mismatch
            SslError.SSL_UNTRUSTED -> R.string.webview_ssl_error_text_untrusted
            SslError.SSL_NOTYETVALID -> R.string.webview_ssl_error_text_not_yet_valid
            SslError.SSL_INVALID -> R.string.webview_ssl_error_text_invalid
            else -> R.string.webview_ssl_error_text_unspecified
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // When the user preference to ignore SSL errors is set, the load goes ahead with no
        // dialog.
        val ignoreErrors =
            prefs.getBoolean("preferenceSslErrorIgnore", false)
        Logger.logMessage("SSL error: $messageId $error")
        // Otherwise the decision is left to the dialog; if stbDialogs is null, the handler is
        // neither proceeded nor cancelled here.
        if (!ignoreErrors) {
            stbDialogs?.showSslErrorDialog(
                handler,
                prefs,
                errorCode,
                messageId,
                onErrorDialogCancelledListener
            )
        } else {
            handler?.proceed()
        }
    }

    @JvmStatic
    fun isLeanbackMetaFlagSet(context: Context): Boolean {
        // Reads a boolean from the application meta-data whose key comes from a string resource. A
        // missing bundle or a failed lookup yields false.
        return try {
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA,
            )
            appInfo.metaData.getBoolean(
                context.getString(R.string.manifest_stb_leanback_metadata_flag), false
            )
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Check if Android TV specific launcher (com.google.android.tvlauncher) is present on device.
     *
     * @param context   context to retrieve from resources
     * @return if `com.google.android.tvlauncher` package is installed on the device
     */
    @JvmStatic
    fun isTvLauncherInstalled(context: Context): Boolean {
        // GET_ACTIVITIES is requested, but only whether the package exists matters;
        // NameNotFoundException means false.
        return try {
            val info = context.packageManager.getPackageInfo("com.google.android.tvlauncher", PackageManager.GET_ACTIVITIES)
            Log.d("AndroidTV", "Launcher found: " + info.packageName)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            Log.d("AndroidTV", "Launcher not found")
            false
        }
    }

    @JvmStatic
    fun checkDeviceAllowed(activity: Activity): Boolean {
        // A null model list allows every device. An empty list allows none, because the loop is
        // skipped and the blocking path runs.
        val allowedModels = AppConfig.getAllowedModels() ?: return true //nothing to check, allow to proceed
        if (allowedModels.isNotEmpty()) {
            // Matches when either string is a prefix of the other. Example: model "X1-200" passes
            // for the entry "X1", and model "X1" passes for the entry "X1-200".
            for (allowedModel in allowedModels) {
                if (DeviceInfo.getModel().startsWith(allowedModel)) return true
                if (allowedModel.startsWith(DeviceInfo.getModel()))
                    return true
            }
        }
        // A rejected device finishes the current activity and opens GreetingsDialog with
        // NO_HISTORY, so that dialog is not kept in the back stack.
        activity.finish()
        val intent = Intent(activity, GreetingsDialog::class.java).apply {
            setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        }
        activity.startActivity(intent)
        return false
    }

    /**
     * Three loading stages, from nothing started through loading to initialized.
     */
    enum class LoadState {
        NONE,
        LOADING,
        INITIALIZED
    }

    /**
     * Returns the manifest icon resource id of this app, which is 0 if the manifest sets no icon,
     * or null if the package lookup fails.
     */
    fun getAppIconResId(context: Context): Int? {
        try {
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName, 0
            )
            return appInfo.icon  // Возвращает идентификатор иконки
        } catch (e: PackageManager.NameNotFoundException) {
            return null
        }
    }
}
