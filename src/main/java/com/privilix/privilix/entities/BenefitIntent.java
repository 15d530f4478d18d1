package com.privilix.privilix.entities;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The bot intent a legacy benefit carries ({"name": ...}), upserted by its name.
 */
public class BenefitIntent extends RealmObject {

    @PrimaryKey
    private String name;
}
