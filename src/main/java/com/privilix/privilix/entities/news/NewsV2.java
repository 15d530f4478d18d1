/*
 * Holds one news article as a Realm object: title, text, cover image, release time, the rubrics it
 * is filed under, and an optional action with its button. Each accessor reads or writes its field
 * directly, with no checks or defaults. img, releasedAt and actionButton have getters but no
 * setters in this class, so they only change when the object is filled from outside it.
 */
package com.privilix.privilix.entities.news;

import com.privilix.privilix.entities.Image;

import java.util.Date;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A news article; rubricID is set locally to the rubric it was loaded for.
 */
public class NewsV2 extends RealmObject {

    /**
     * Primary key: Realm stores at most one article per id.
     */
    @PrimaryKey
    private String id;
    private String title;
    private String text;
    private Image img;
    private Date releasedAt;
    /**
     * Every rubric the article belongs to, as id-only objects. rubricID below is a separate single
     * value.
     */
    private RealmList<RubricV2> rubrics;
    private String rubricID;
    /**
     * A plain string stored next to the action object; this class does not tie the two together.
     */
    private String actionType;
    private ActionNewsMP action;
    private ActionNewsButton actionButton;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Image getImg() {
        return img;
    }

    public Date getReleasedAt() {
        return releasedAt;
    }

    public RealmList<RubricV2> getRubrics() {
        return rubrics;
    }

    public void setRubrics(RealmList<RubricV2> rubrics) {
        this.rubrics = rubrics;
    }

    public String getRubricID() {
        return rubricID;
    }

    public void setRubricID(String rubricID) {
        this.rubricID = rubricID;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public ActionNewsMP getAction() {
        return action;
    }

    public void setAction(ActionNewsMP action) {
        this.action = action;
    }

    public ActionNewsButton getActionButton() {
        return actionButton;
    }
}
