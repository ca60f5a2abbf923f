/*
 * Gives the icons folder under the app-private files directory, creating it when absent.
 */
package unnamed

import android.content.Context
import java.io.File

object IconStorage {
    @JvmStatic
    fun getIconsDir(context: Context): File =
        File(context.filesDir, "icons").apply { mkdirs() }
}
