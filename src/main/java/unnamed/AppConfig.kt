/*
 * Reads string settings; the server URL is read per instance and the allowed-model list through
 * the companion.
 */
package unnamed

import java.util.Properties

/**
 * The app's settings, read from app_config.properties on the class path;
 * a system property "appConfig.<key>" overrides a key. An empty value is unset.
 */
class AppConfig {
    fun getServerUrl(): String? = setting("serverUrl")

    companion object {
        // Example: a value of " a, ,b " is trimmed, then split into "a", " " and "b"; blank
        // entries drop, giving [a, b]. An unset key gives null, not an empty list.
        @JvmStatic
        fun getAllowedModels(): List<String>? =
            setting("allowedModels")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }

        private fun setting(key: String): String? {
            // A set system property, even an empty one, wins and the file is not opened. Otherwise
            // the resource is reloaded on every call, and a missing resource leaves the Properties
            // empty.
            val value = System.getProperty("appConfig.$key") ?: Properties().apply {
                AppConfig::class.java.getResourceAsStream("/app_config.properties")?.use { load(it) }
            }.getProperty(key)
            return value?.trim()?.takeIf { it.isNotEmpty() }
        }
    }
}
