package com.privilix.privilix.entities.message;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import io.realm.RealmObject;

/**
 * One entry of a message's "parts" array: {"type": IType value, "content": any JSON}. The content
 * is kept as JSON text; Message.parseMessageParts turns it into the typed part objects.
 */
public class MessageParts extends RealmObject {

    private String type;
    @JsonAdapter(RawJsonAdapter.class)
    private String content;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Reads any JSON value as text: a string gives its value, an object or array its JSON.
     */
    public static class RawJsonAdapter extends TypeAdapter<String> {
        @Override
        public void write(JsonWriter out, String value) throws IOException {
            out.value(value);
        }

        @Override
        public String read(JsonReader in) throws IOException {
            JsonElement element = JsonParser.parseReader(in);
            if (element == null || element.isJsonNull()) return null;
            if (element.isJsonPrimitive()) return element.getAsString();
            return element.toString();
        }
    }
}
