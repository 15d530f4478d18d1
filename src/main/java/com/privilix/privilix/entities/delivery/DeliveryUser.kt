package com.privilix.privilix.entities.delivery

import io.realm.RealmObject

import org.json.JSONException
import org.json.JSONObject

/**
 * Sender or recipient of a delivery shown in chat; jsonContent builds a fresh JSONObject on every
 * read, with the keys of the delivery form.
 */
open class DeliveryUser : RealmObject() {

    var name: String? = null
    var address: String? = null
    var phone: String? = null
    var room: String? = null
    var homeEntrance: String? = null

    /**
     * Null fields drop their key instead of writing JSON null.
     */
    val jsonContent: JSONObject
        get() {
            val obj = JSONObject()
            try {
                obj.put("name", name)
                obj.put("address", address)
                obj.put("phone", phone)
                obj.put("room", room)
                obj.put("home_entrance", homeEntrance)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return obj
        }
}
