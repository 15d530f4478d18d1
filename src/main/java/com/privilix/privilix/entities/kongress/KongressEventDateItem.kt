package com.privilix.privilix.entities.kongress

import io.realm.RealmList
import io.realm.RealmObject

/**
 * The events of a congress on one day.
 */
open class KongressEventDateItem : RealmObject() {
    var date: String? = null
    var events: RealmList<KongressEventItem>? = null
}
