package com.privilix.privilix.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.privilix.privilix.contracts.IContract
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

    /** The device description MainActivity posts on each resume, under IContract.IDevice's keys. */
    @JvmStatic
    fun createDeviceInfo(context: Context): JsonObject {
        val info = JsonObject()
        info.addProperty(IContract.IDevice.VERSION, Build.VERSION.RELEASE)
        info.addProperty(IContract.IDevice.PLATFORM, IContract.IDevice.ANDROID)
        info.addProperty(IContract.IDevice.NAME, Build.MANUFACTURER)
        info.addProperty(IContract.IDevice.MODEL, Build.MODEL)
        info.addProperty(IContract.IDevice.DEVICE, Build.DEVICE)
        // Tablets by the Android convention: the smallest screen side is 600 dp or more.
        info.addProperty(IContract.IDevice.TYPE, if (context.resources.configuration.smallestScreenWidthDp >= 600) IContract.IDevice.TABLET else IContract.IDevice.PHONE)
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            info.addProperty(IContract.IDevice.APPLICATION_VERSION, packageInfo.versionName)
            info.addProperty(IContract.IDevice.BUILD, PackageInfoCompat.getLongVersionCode(packageInfo))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val permissions = JsonArray()
        for ((name, granted) in listOf(
                IContract.IDevice.PERMISSION_LOCATION to granted(context, Manifest.permission.ACCESS_FINE_LOCATION),
                IContract.IDevice.PERMISSION_STORAGE to granted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                IContract.IDevice.PERMISSION_CAMERA to granted(context, Manifest.permission.CAMERA),
                IContract.IDevice.PERMISSION_AUDIO to granted(context, Manifest.permission.RECORD_AUDIO),
                IContract.IDevice.PERMISSION_NOTIFICATION to NotificationManagerCompat.from(context).areNotificationsEnabled())) {
            val permission = JsonObject()
            permission.addProperty(IContract.IDevice.NAME, name)
            permission.addProperty(IContract.IDevice.CHECKED, granted)
            permissions.add(permission)
        }
        info.add(IContract.IDevice.PERMISSIONS, permissions)
        info.addProperty(IContract.IDevice.TIMEZONE_NAME, TimeZone.getDefault().id)
        return info
    }

    private fun granted(context: Context, permission: String) =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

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
