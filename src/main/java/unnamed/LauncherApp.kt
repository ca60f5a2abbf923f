/*
 * One launchable entry: its display name, two icon locations, start intent and allowZeroUid flag.
 */
package unnamed

import android.content.Intent

data class LauncherApp(
    val name: String,
    val iconUrl: String,
    val iconFilePath: String,
    val launchIntent: Intent,
    val allowZeroUid: Boolean,
)
