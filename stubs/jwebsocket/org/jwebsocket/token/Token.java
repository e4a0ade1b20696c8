/*
 * Stand-in for the jWebSocket server library (not served by any registry here). See README.
 */
package org.jwebsocket.token;

import java.util.Map;

import org.json.JSONObject;

/** A JSON object sent by a client; its "type" field is the token type. */
public class Token {

    private final JSONObject json;

    public Token(JSONObject json) {
        this.json = json;
    }

    public String getType() {
        return getString("type");
    }

    /** The field as text, or null when the token has no such field. */
    public String getString(String key) {
        return json.has(key) && !json.isNull(key) ? String.valueOf(json.get(key)) : null;
    }

    public Map<String, Object> getMap() {
        return json.toMap();
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
