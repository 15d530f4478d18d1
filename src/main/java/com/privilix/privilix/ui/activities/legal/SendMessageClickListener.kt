/*
 * Handles the send button of the legal chat. It turns the chat activity's four lists of selected
 * file paths into typed attachments, packs them as multipart parts, and sends them with the typed
 * text through the chat's data manager. When there is nothing to send, it fades in a hint image
 * instead. The listener holds no state of its own: it reads the selections, text, profile and
 * discussion id from the LegalChatActivity it was built with, and leaves the selections and text
 * as they are.
 */
package com.privilix.privilix.ui.activities.legal

import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat

import com.privilix.privilix.R
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.Profile
import com.privilix.privilix.entities.legal.MessageAttach
import com.privilix.privilix.utils.SendMessagesUtils

import okhttp3.MultipartBody

/**
 * chat must have dataManager and all four selection lists set, since they are dereferenced with !!
 * on every click that gets past the first text check.
 */
internal class SendMessageClickListener(val chat: LegalChatActivity) : View.OnClickListener {

    override fun onClick(v: View) {

        // Nothing to send: show the hint instead
        if (!(chat.findViewById<AppCompatEditText>(R.id.etMessage).text != null
            && (chat.findViewById<AppCompatEditText>(R.id.etMessage).text.toString().isNotEmpty()
                || chat.countSelectFromList!!.isNotEmpty()
                || chat.countSelectDoc!!.isNotEmpty()
                || chat.countSelectFromCamera!!.isNotEmpty()
                || chat.countSelectFromGallery!!.isNotEmpty()))) {

            // The hint starts fully transparent and is animated to opaque over 300 ms;
            // SendMessageAnimatorListener receives this listener to react to the animation.
            chat.findViewById<ImageView>(R.id.ivHint).alpha = 0f
            chat.findViewById<ImageView>(R.id.ivHint).visibility = View.VISIBLE
            chat.findViewById<ImageView>(R.id.ivHint).animate()
                .alpha(1f)
                .setDuration(300)
                .setListener(SendMessageAnimatorListener(this))
            return
        }

        var parts: ArrayList<MultipartBody.Part> = arrayListOf()
        val listAttaches: ArrayList<MessageAttach> = arrayListOf()
        for (index in chat.countSelectFromList!!.indices) {
            // The extension is everything after the last dot. For example, "clip.mp4" gives "mp4"
            // and the MIME lookup gives "video/mp4"; a path with no dot gives the whole string,
            // because -1 + 1 = 0.
            val ext = chat.countSelectFromList!![index]
                .substring(chat.countSelectFromList!![index].lastIndexOf(".") + 1)
            var attach: MessageAttach? = null
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)?.let {
                val path = chat.countSelectFromList!![index]
                // Only video and image types become attachments here; for any other type, or an
                // unknown extension, attach stays null and the file is skipped.
                if (it.contains("video")) {
                    attach = chat.createMessage("file:/$path", "video", "video/mp4")
                }
                if (it.contains("image")) {
                    attach = chat.createMessage("file:/$path", "image", "image/jpeg")
                }
            }
            attach?.let {
                listAttaches.add(it)
            }

        }

        for (index in chat.countSelectFromCamera!!.indices) {
            // Camera files are always sent as image/jpeg once their extension maps to any known
            // MIME type, whatever that type is.
            val attach = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                chat.countSelectFromCamera!![index]
                    .substring(chat.countSelectFromCamera!![index].lastIndexOf(".") + 1)
            )?.let {
                chat.createMessage(
                    "file:/${chat.countSelectFromCamera!![index]}",
                    "image",
                    "image/jpeg"
                )
            }
            attach?.let {
                listAttaches.add(it)
            }
        }

        // Same rules as the list selection: video or image is kept, everything else is skipped.
        for (index in chat.countSelectFromGallery!!.indices) {
            val ext = chat.countSelectFromGallery!![index]
                .substring(chat.countSelectFromGallery!![index].lastIndexOf(".") + 1)
            var attach: MessageAttach? = null
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)?.let {
                val path = chat.countSelectFromGallery!![index]

                if (it.contains("video")) {
                    attach = chat.createMessage("file:/$path", "video", "video/mp4")
                }
                if (it.contains("image")) {
                    attach = chat.createMessage("file:/$path", "image", "image/jpeg")
                }
            }
            attach?.let {
                listAttaches.add(it)
            }
        }

        for (index in chat.countSelectDoc!!.indices) {
            val ext = chat.countSelectDoc!![index]
                .substring(chat.countSelectDoc!![index].lastIndexOf(".") + 1)
            var attach: MessageAttach? = null
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)?.let {
                val path = chat.countSelectDoc!![index]
                // Every document with a known type is kept: audio is relabelled audio/mpeg, and
                // anything else goes as "application" with its real MIME type, e.g. "pdf" gives
                // "application/pdf".
                if (it.contains("audio")) {
                    attach = chat.createMessage("file:/$path", "audio", "audio/mpeg")
                } else {
                    attach = chat.createMessage("file:/$path", "application", it)
                }
            }
            attach?.let {
                listAttaches.add(it)
            }
        }

        // If every selected file was dropped, parts stays empty and the message goes out as text
        // only, or the hint is shown when the text is empty as well.
        if (listAttaches.size > 0) {
            // Attachments reach the parts in this order: list, camera, gallery, documents.
            parts = SendMessagesUtils.getMultipartForLegalMessage(listAttaches)
        }

        // Read again here because this second check needs the text itself, not just whether it is
        // empty.
        val text: String = if (chat.findViewById<AppCompatEditText>(R.id.etMessage).text != null)
            chat.findViewById<AppCompatEditText>(R.id.etMessage).text.toString() else ""

        if (parts.isEmpty() && text.isEmpty()) {
            chat.findViewById<ImageView>(R.id.ivHint).alpha = 0f
            chat.findViewById<ImageView>(R.id.ivHint).visibility = View.VISIBLE
            chat.findViewById<ImageView>(R.id.ivHint).animate()
                .alpha(1f)
                .setDuration(300)
                .setListener(SendMessageAnimatorListener(this))
            return
        }

        val profile: Profile? = chat.profile

        if (parts.size > 0) {
            if (profile != null && profile.token != null) {
                chat.showSpinner()
                // Missing name parts become empty strings, so a profile with only firstName "Ann"
                // yields "Ann " with a trailing space.
                val name = (profile.firstName ?: "") + " " + (profile.lastName ?: "")
                chat.dataManager!!.createLegalMessage(
                    "concierge_client",
                    profile.token,
                    name,
                    chat.getString(R.string.app_name),
                    text,
                    parts,
                    chat.discussionID
                )
            } else {
                // Without a profile token the message still goes out, with an empty token and
                // sender name.
                chat.showSpinner()
                chat.dataManager!!.createLegalMessage(
                    "concierge_client",
                    "",
                    "",
                    chat.getString(R.string.app_name),
                    text,
                    parts,
                    chat.discussionID
                )
            }
        } else {
            // Text-only path: createLegalTextMessage is called with an empty attachment list.
            if (profile != null && profile.token != null) {
                chat.showSpinner()
                val name = (profile.firstName ?: "") + " " + (profile.lastName ?: "")
                chat.dataManager!!.createLegalTextMessage(
                    "concierge_client",
                    profile.token,
                    name,
                    chat.getString(R.string.app_name),
                    text,
                    arrayListOf(),
                    chat.discussionID
                )
            } else {
                chat.showSpinner()
                chat.dataManager!!.createLegalTextMessage(
                    "concierge_client",
                    "",
                    "",
                    chat.getString(R.string.app_name),
                    text,
                    arrayListOf(),
                    chat.discussionID
                )
            }
        }
        // Only the hint colour is reset; the typed text and the selection lists are not cleared
        // here.
        chat.findViewById<EditText>(R.id.etMessage)
            .setHintTextColor(ContextCompat.getColor(chat, R.color.colorAccentGreyText))
    }


}
