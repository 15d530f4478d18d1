/*
 * Realm-persisted message part linking one PlaneryMeetingForChat; with no SerializedName on the
 * field, Gson would use the key "planeryMeetingForChat".
 */
package com.privilix.privilix.entities.message;

import io.realm.RealmObject;

public class MessagePartsPlaneryMeeting extends RealmObject {

    private PlaneryMeetingForChat planeryMeetingForChat;

    public PlaneryMeetingForChat getPlaneryMeetingForChat() {
        return planeryMeetingForChat;
    }

    public void setPlaneryMeetingForChat(PlaneryMeetingForChat planeryMeetingForChat) {
        this.planeryMeetingForChat = planeryMeetingForChat;
    }
}
