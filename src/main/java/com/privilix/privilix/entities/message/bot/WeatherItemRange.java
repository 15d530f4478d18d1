/*
 * Realm-persisted min, max and avg triple, all kept as the received strings; nothing here checks
 * that min is at most max or computes avg from the other two.
 */
package com.privilix.privilix.entities.message.bot;

import io.realm.RealmObject;

public class WeatherItemRange extends RealmObject {

    private String min;
    private String max;
    private String avg;

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public String getAvg() {
        return avg;
    }

    public void setAvg(String avg) {
        this.avg = avg;
    }
}
