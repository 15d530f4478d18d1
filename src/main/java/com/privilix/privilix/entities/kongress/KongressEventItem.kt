/*
 * Realm-stored congress event, keyed by id, that Gson fills from snake_case JSON fields;
 * KongressProgramItem holds lists of these.
 */
package com.privilix.privilix.entities.kongress

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class KongressEventItem : RealmObject() {
    /**
     * The id must be unique among stored events.
     */
    @PrimaryKey
    var id: Int = 0
    var name: String? = null
    @SerializedName("date_from")    var dateFrom: String? = null
    @SerializedName("date_to")    var dateTo: String? = null
    var location: String? = null
    var comment: String? = null
    @SerializedName("is_plenary")    var isPlenary: Boolean = false
    @SerializedName("is_participate")    var isParticipate: Boolean = false
}
