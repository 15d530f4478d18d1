package com.privilix.privilix.utils

import android.content.Context
import android.os.Build
import com.google.gson.JsonObject
import com.privilix.privilix.entities.legal.MessageAttach
import com.privilix.privilix.entities.message.Message
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject
import java.io.File
import java.util.TimeZone

/** What the chat senders attach to outgoing messages, and the offline fallback. */
object SendMessagesUtils {

    /** The device's time zone, sent as "meta" with every chat message. */
    @JvmStatic
    fun getTimeZoneObject(): JSONObject {
        val timeZone = TimeZone.getDefault()
        val meta = JSONObject()
        meta.put("timezone", timeZone.id)
        // Offset from UTC in minutes at this moment (daylight saving included).
        meta.put("timezone_offset", timeZone.getOffset(System.currentTimeMillis()) / 60000)
        return meta
    }

    /**
     * Keeps a message that could not be sent: it is stored flagged as not delivered, so the chat
     * shows it as such and can resend it later.
     */
    @JvmStatic
    fun saveMessageWithoutInternet(message: Message, context: Context?) {
        DatabaseUtils.saveMessage(message)
        DatabaseUtils.saveMessageNotDelivered(message)
    }

    /** The device description posted to the server after login. */
    @JvmStatic
    fun createDeviceInfo(context: Context): JsonObject {
        val info = JsonObject()
        info.addProperty("platform", "android")
        info.addProperty("os_version", Build.VERSION.RELEASE)
        info.addProperty("sdk", Build.VERSION.SDK_INT)
        info.addProperty("manufacturer", Build.MANUFACTURER)
        info.addProperty("model", Build.MODEL)
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            info.addProperty("app_version", packageInfo.versionName)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        info.addProperty("timezone", TimeZone.getDefault().id)
        return info
    }

    /** One "attachments[]" part per local file attached to a legal message; missing files are skipped. */
    @JvmStatic
    fun getMultipartForLegalMessage(attaches: ArrayList<MessageAttach>): ArrayList<MultipartBody.Part> {
        val parts = ArrayList<MultipartBody.Part>()
        for (attach in attaches) {
            // The chat writes a local file as "file:/" followed by its absolute path
            // ("file://storage/..."), so the path is what follows that prefix.
            val path = attach.url?.removePrefix("file:/") ?: continue
            val file = File(path)
            if (!file.exists()) continue
            val body = file.asRequestBody(attach.mimeType?.toMediaTypeOrNull())
            parts.add(MultipartBody.Part.createFormData("attachments[]", file.name, body))
        }
        return parts
    }
}
