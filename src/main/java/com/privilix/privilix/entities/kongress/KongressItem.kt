/*
 * Realm-stored congress, keyed by id, holding its icon and lists of program and service items;
 * Gson maps the snake_case date fields.
 */
package com.privilix.privilix.entities.kongress

import com.google.gson.annotations.SerializedName
import com.privilix.privilix.entities.Image

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class KongressItem : RealmObject() {
    @PrimaryKey
    var id: Int = 0
    var name: String? = null
    @SerializedName("date_from")    var dateFrom: String? = null
    @SerializedName("date_to")    var dateTo: String? = null
    var description: String? = null
    var location: String? = null
    var icon: Image? = null
    /**
     * Children are separate Realm objects linked from these lists.
     */
    var programs: RealmList<KongressProgramItem>? = null
    var services: RealmList<KongressServiceItem>? = null
}
