/*
 * Carries one number, duration, for an audio part; Gson leaves 0 when it is missing.
 */
package com.privilix.privilix.entities.message;

import io.realm.RealmObject;

public class MessagePartsAudio extends RealmObject {

    private long duration;

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
