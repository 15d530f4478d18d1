/*
 * Realm-stored congress program, keyed by id, linking its events; Gson fills sortWeight from
 * sort_weight.
 */
package com.privilix.privilix.entities.kongress

import com.google.gson.annotations.SerializedName
import com.privilix.privilix.entities.Image

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class KongressProgramItem : RealmObject() {
    @PrimaryKey
    var id: Int = 0
    var name: String? = null
    var key: String? = null
    var icon: Image? = null
    var events: RealmList<KongressEventItem>? = null
    /**
     * Plain int ordering value; nothing here sorts by it.
     */
    @SerializedName("sort_weight")
    var sortWeight: Int = 0
}
