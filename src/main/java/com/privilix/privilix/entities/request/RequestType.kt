/*
 * Realm-persisted lookup entry for a request type: id, title, key and color.
 */
package com.privilix.privilix.entities.request

import io.realm.RealmObject

open class RequestType : RealmObject() {

    var id: String? = null

    var title: String? = null
    var key: String? = null
    var color: String? = null

}
