package com.privilix.privilix.entities.legal;

import io.realm.RealmObject;

/**
 * A question and its answer; rubricID is set locally to the rubric it was loaded for.
 */
public class LegalTemplate extends RealmObject {

    private int id;
    private String question;
    private String answer;
    private int rubricID;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public int getRubricID() {
        return rubricID;
    }

    public void setRubricID(int rubricID) {
        this.rubricID = rubricID;
    }
}
