package com.privilix.privilix.entities.accounting;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A rubric of accounting consultation templates, imported with createOrUpdateAllFromJson.
 */
public class AccountingRubric extends RealmObject {

    @PrimaryKey
    private int id;
}
