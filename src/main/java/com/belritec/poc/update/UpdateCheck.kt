package com.belritec.poc.update

import android.util.Log
import com.belritec.poc.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks whether a newer build has been published. The device fetches a small `latest.txt`
 * data file: the first token is the versionCode, the second the short git SHA.
 */
object UpdateCheck {

    private const val TAG = "FabUpdate"
    // Read at each use, so a run or test can point the check at another server by the JVM property.
    val LATEST_URL: String get() = "${System.getProperty(BASE_PROPERTY, DEFAULT_BASE)}/latest.txt"
    private const val TIMEOUT_MILLIS = 5_000
    val INSTALL_URL: String get() = "${System.getProperty(BASE_PROPERTY, DEFAULT_BASE)}/install"
    private const val BASE_PROPERTY = "fab.update.base"
    private const val DEFAULT_BASE = "https://updates.example/calls"

    sealed interface Result {
        data object UpToDate : Result
        data class Newer(val versionCode: Int, val sha: String) : Result
        data object Unknown : Result
    }

    /** Fetches `latest.txt` off the main thread. Any network/parse failure returns [Result.Unknown]. */
    suspend fun check(): Result = withContext(Dispatchers.IO) {
        val body = runCatching {
            val connection = URL(LATEST_URL).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.requestMethod = "GET"
            // Asks caches along the way to revalidate so a stale copy is not reported.
            connection.setRequestProperty("Cache-Control", "no-cache")
            // The helper disconnects even when reading throws.
            connection.use { it.inputStream.bufferedReader().readText().trim() }
        }.getOrElse { e ->
            Log.i(TAG, "update check did not complete: ${e.message ?: e.javaClass.simpleName}")
            return@withContext Result.Unknown
        }
        // Splitting on any whitespace run accepts spaces, tabs or newlines between the two tokens.
        val parts = body.split(Regex("\\s+"))
        // A missing or non-integer first token yields Unknown rather than UpToDate, so a malformed
        // file never reads as current.
        val published = parts.getOrNull(0)?.toIntOrNull() ?: return@withContext Result.Unknown
        // A file with only the versionCode still parses, with an empty SHA.
        val sha = parts.getOrElse(1) { "" }
        Log.i(TAG, "installed ${BuildConfig.VERSION_CODE} (${BuildConfig.GIT_SHA}), published $published")
        // Only a strictly higher published versionCode counts as newer; an equal or lower one
        // reports UpToDate.
        if (published > BuildConfig.VERSION_CODE) Result.Newer(published, sha) else Result.UpToDate
    }

    private inline fun <T> HttpURLConnection.use(block: (HttpURLConnection) -> T): T = try {
        block(this)
    } finally {
        disconnect()
    }
}
