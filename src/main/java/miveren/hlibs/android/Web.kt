package miveren.hlibs.android

import java.net.HttpURLConnection
import java.net.URL

/** HTTP GET off the main thread; the callbacks run on that background thread. */
class Web(private val url: String) {
    private val headers = LinkedHashMap<String, String>()

    fun addHeader(name: String, value: String): Web {
        headers[name] = value
        return this
    }

    /** Calls back with the response body, or "" when the request fails. */
    fun GET(callback: (String) -> Unit) = File { callback(String(it)) }

    /** Calls back with the response bytes, or an empty array when the download fails. */
    fun File(callback: (ByteArray) -> Unit) {
        Thread {
            val bytes = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                for ((name, value) in headers) connection.setRequestProperty(name, value)
                try {
                    if (connection.responseCode in 200..299) connection.inputStream.use { it.readBytes() } else ByteArray(0)
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                ByteArray(0)
            }
            callback(bytes)
        }.start()
    }
}
