/*
 * Turns an installed package's icon into a bitmap and stores it as a PNG named after the package
 * in the icons folder.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.core.graphics.drawable.toBitmap
import java.io.File
import java.io.FileOutputStream

object AppIconCache {
    @JvmStatic
    fun loadIcon(context: Context, packageName: String): Bitmap? {
        return try {
            val icon = context.packageManager.getApplicationIcon(packageName)
            // A drawable with no intrinsic size reports -1, so the size is raised to 1 to give
            // toBitmap a valid size.
            icon.toBitmap(icon.intrinsicWidth.coerceAtLeast(1), icon.intrinsicHeight.coerceAtLeast(1))
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    @JvmStatic
    fun saveIcon(context: Context, packageName: String, bitmap: Bitmap) {
        // Overwrites any earlier file for the package; PNG is lossless, so the quality value of
        // 100 has no effect.
        FileOutputStream(File(IconStorage.getIconsDir(context), "$packageName.png")).use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
