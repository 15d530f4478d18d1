/*
 * Realm-stored congress service, keyed by id, with a name, key, icon and a sortWeight that Gson
 * reads from sort_weight.
 */
package com.privilix.privilix.entities.kongress

import com.google.gson.annotations.SerializedName
import com.privilix.privilix.entities.Image

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class KongressServiceItem : RealmObject() {
    @PrimaryKey
    var id: Int = 0
    var name: String? = null
    var key: String? = null
    var icon: Image? = null
    @SerializedName("sort_weight")
    var sortWeight: Int = 0
}
