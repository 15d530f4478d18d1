package com.privilix.privilix.entities.request;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One entry of a request's "request_events": {id, request_id, request_type, data[]}. Each data
 * item becomes a RequestPartAny carrying the event's type and the request's color.
 */
public class RequestEvents extends RealmObject {

    @PrimaryKey
    private String id;
    private long request_id;
    private String request_type;
    private String color;
    private RealmList<RequestPartAny> parts;

    public static RequestEvents parseRequestParts(RequestEvents event, JSONArray data, String requestType, String color) {
        if (event == null) return null;
        // The events are rebuilt from scratch on every save, so an event without an id gets a
        // fresh one.
        if (event.id == null) event.id = UUID.randomUUID().toString();
        event.request_type = requestType;
        event.color = color;
        event.parts = new RealmList<>();
        if (data == null) return event;
        Gson gson = new Gson();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            if (item == null) continue;
            RequestPartAny part = gson.fromJson(item.toString(), RequestPartAny.class);
            if (part.getRequestID() == null && event.request_id != 0) part.setRequestID(String.valueOf(event.request_id));
            part.setRequestType(requestType);
            part.setColor(color);
            event.parts.add(part);
        }
        return event;
    }
}
