/*
 * Writes debug, info and error lines to the Android log, either under one fixed tag or using a
 * module name as the tag.
 */
package unnamed

import android.util.Log

object Logger {
    private const val TAG = "TvApp"

    /**
     * The constant's name is the log tag, so renaming a constant changes what log filters must
     * match.
     */
    enum class ModuleLocation {
        EXTERNAL,
        TV_HELPER
    }

    @JvmStatic
    fun log(msg: String) {
        Log.d(TAG, msg)
    }

    @JvmStatic
    fun logMessage(msg: String) {
        Log.i(TAG, msg)
    }

    @JvmStatic
    fun logToModule(msg: String, location: ModuleLocation) {
        // The module name replaces TAG here, so these lines do not appear under the app's usual
        // tag.
        Log.d(location.name, msg)
    }

    @JvmStatic
    fun logError(e: Throwable, location: ModuleLocation) {
        Log.e(location.name, e.toString(), e)
    }

    @JvmStatic
    fun logErrorAt(e: Throwable, location: ModuleLocation, where: String) {
        Log.e(location.name, "$where: $e", e)
    }

    @JvmStatic
    fun reportError(e: Throwable, solution: String) {
        // A throwable without a message prints as "null" before the hint in parentheses.
        Log.e(TAG, "${e.message} ($solution)", e)
    }
}
