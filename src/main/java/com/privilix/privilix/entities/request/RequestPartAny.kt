/*
 * Realm-persisted record of a request's descriptive fields, all nullable strings.
 */
package com.privilix.privilix.entities.request

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject

open class RequestPartAny : RealmObject() {

    var requestID: String? = null

    var city: String? = null
    var color: String? = null
    var country: String? = null
    var description: String? = null
    /**
     * Gson maps this field to the JSON key estimated_date; the other fields keep their property
     * names.
     */
    @SerializedName("estimated_date")
    var estimatedDate: String? = null
    var title: String? = null
    var type: String? = null
    var requestType: String? = null
}
