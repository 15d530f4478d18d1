package com.privilix.privilix.utils

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.util.Patterns

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL

/**
 * Builds the link preview of a chat message (or of a quoted reply) whose text holds a URL: reads
 * the page off the main thread, takes its title and image (Open Graph tags first, then the
 * <title>), and stores them as the message's URL part with DatabaseUtils.saveMessageAfterParseUrl.
 * execute(messageId).
 */
@SuppressLint("StaticFieldLeak")
class ParseUrl : AsyncTask<String, Void, JSONObject?>() {

    override fun doInBackground(vararg params: String): JSONObject? {
        try {
            val content = DatabaseUtils.getMessageForParseUrl(*params)?.content
                    ?: DatabaseUtils.getMessageReplyForParseUrl(*params)?.content
                    ?: return null
            val matcher = Patterns.WEB_URL.matcher(content)
            if (!matcher.find()) return null
            var link = matcher.group()
            if (!link.startsWith("http://", true) && !link.startsWith("https://", true)) link = "http://$link"

            val connection = URL(link).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT
            connection.readTimeout = TIMEOUT
            connection.instanceFollowRedirects = true
            val page = connection.inputStream.bufferedReader().use { reader ->
                val buffer = CharArray(MAX_PAGE)
                var length = 0
                while (length < MAX_PAGE) {
                    val read = reader.read(buffer, length, MAX_PAGE - length)
                    if (read < 0) break
                    length += read
                }
                String(buffer, 0, length)
            }
            // The address the page was finally served from, after any redirect.
            val finalUrl = connection.url
            connection.disconnect()

            val title = meta(page, "og:title") ?: TITLE.find(page)?.groupValues?.get(1)?.trim() ?: finalUrl.host
            val json = JSONObject()
            json.put("id", params[0])
            json.put("title", unescape(title))
            json.put("url", finalUrl.host)
            json.put("link", meta(page, "og:url") ?: finalUrl.toString())
            meta(page, "og:image")?.let { json.put("image", URL(finalUrl, it).toString()) }
            return json
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    override fun onPostExecute(result: JSONObject?) {
        super.onPostExecute(result)
        DatabaseUtils.saveMessageAfterParseUrl(result)
    }

    /** The content of <meta property="name" content="..."> (either attribute order). */
    private fun meta(page: String, name: String): String? {
        val quoted = Regex.escape(name)
        val forward = Regex("<meta[^>]+(?:property|name)=[\"']$quoted[\"'][^>]*content=[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE)
        val backward = Regex("<meta[^>]+content=[\"']([^\"']*)[\"'][^>]*(?:property|name)=[\"']$quoted[\"']", RegexOption.IGNORE_CASE)
        return (forward.find(page) ?: backward.find(page))?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun unescape(text: String): String = text.replace("&quot;", "\"").replace("&#39;", "'")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")

    companion object {
        private const val TIMEOUT = 10000
        /** Only the head of a page is read: the tags sit there. */
        private const val MAX_PAGE = 64 * 1024
        private val TITLE = Regex("<title[^>]*>([^<]*)</title>", RegexOption.IGNORE_CASE)
    }
}
