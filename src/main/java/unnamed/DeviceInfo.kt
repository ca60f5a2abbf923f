/*
 * Returns the build's model string, callable statically from Java.
 */
package unnamed

import android.os.Build

object DeviceInfo {
    @JvmStatic
    fun getModel(): String = Build.MODEL
}
