/*
 * Probes a server URL with a HEAD request on the IO dispatcher, so the suspend call does not block
 * the caller's thread. Any HTTP status counts as success, while an I/O failure is logged and
 * turned into false.
 */
package unnamed

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ServerConnection {
    /**
     * This applies to both connecting and reading, so a probe waits up to about 3 s to connect and
     * 3 s more for the answer.
     */
    private const val TIMEOUT_MS = 3000

    /** True when an HTTP request to [url] gets any answer. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun isReachable(context: Context, url: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.requestMethod = "HEAD"
                // A 404 or a 500 still counts as reachable, because only a missing answer fails.
                // responseCode throws IOException when the connection fails.
                connection.responseCode > 0
            } finally {
                // Runs whether or not responseCode threw, releasing the connection either way.
                connection.disconnect()
            }
        } catch (e: IOException) {
            // MalformedURLException is a subclass of IOException, so a malformed URL also ends
            // here and yields false.
            Logger.log("Server $url is not reachable: $e")
            false
        }
    }
}
