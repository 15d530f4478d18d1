package com.privilix.privilix.entities.accounting;

import io.realm.RealmObject;

/**
 * A template (question and answer) of an accounting rubric; rubricID is set by DatabaseUtils.
 */
public class AccountingTemplate extends RealmObject {

    private int rubricID;

    public void setRubricID(int rubricID) {
        this.rubricID = rubricID;
    }
}
