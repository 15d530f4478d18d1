/*
 * Realm-persisted message part holding one MeetingRoomForChat link; the getter returns null until
 * the setter has stored a value.
 */
package com.privilix.privilix.entities.message;

import io.realm.RealmObject;

public class MessagePartsMeetingRoom extends RealmObject {

    private MeetingRoomForChat meetingRoomForChat;

    public MeetingRoomForChat getMeetingRoomForChat() {
        return meetingRoomForChat;
    }

    public void setMeetingRoomForChat(MeetingRoomForChat meetingRoomForChat) {
        this.meetingRoomForChat = meetingRoomForChat;
    }
}
