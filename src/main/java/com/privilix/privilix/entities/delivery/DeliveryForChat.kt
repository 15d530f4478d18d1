/*
 * Realm-stored delivery details that jsonContent turns into a new JSONObject on each read, nesting
 * sender and recipient through their own jsonContent.
 */
package com.privilix.privilix.entities.delivery

import io.realm.RealmObject

import org.json.JSONException
import org.json.JSONObject

open class DeliveryForChat : RealmObject() {


    var sender: DeliveryUser? = null
    var recipient: DeliveryUser? = null
    var date: String? = null
    var weight: Float = 0.toFloat()
    var comment: String? = null
    var volume: Float = 0.toFloat()

    val jsonContent: JSONObject
        get() {
            val obj = JSONObject()
            try {
                // org.json drops a key whose value is null, so a missing party, date or comment
                // leaves its key out.
                obj.put("sender", this.sender?.jsonContent)
                obj.put("recipient", this.recipient?.jsonContent)
                obj.put("date", this.date)
                obj.put("weight", this.weight)
                obj.put("comment", this.comment)
                obj.put("volume", this.volume)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return obj
        }
}
