/*
 * The parts of the store server's command format that the BLE refresh path reads. A command names
 * the GATT service that takes the refresh image and carries the image itself as base64 text;
 * parseCommand picks the first usable command out of a task reply for one label.
 */
package com.dormevex.tagcloud;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class CloudApiClient {
    private CloudApiClient() {
    }

    static final class Command {
        final String serviceUuid;
        final String value;

        Command(String serviceUuid, String value) {
            this.serviceUuid = serviceUuid;
            this.value = value;
        }
    }

    /**
     * Reads a reply body, an array of task items or one item, and returns the first command whose
     * item is for bleCode (an item without esl_code counts as one) and that has a service and a
     * value (b64dat when value is missing). Anything else, including text that is not JSON, gives
     * null.
     */
    static Command parseCommand(String content, String bleCode) {
        Object parsed;
        try {
            parsed = new JSONTokener(content == null ? "" : content.trim()).nextValue();
        } catch (Exception notJson) {
            return null;
        }
        JSONArray items = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray().put(parsed);
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            try {
                // An item without cmds is itself the command.
                JSONObject task = item.has("cmds") ? item
                        : new JSONObject().put("esl_code", item.optString("esl_code")).put("cmds", new JSONArray().put(item));
                Command command = MobileApiClient.parseMobileCommand(task, bleCode);
                if (command != null) return command;
            } catch (org.json.JSONException skipped) {
                // Only put can throw here, and only for a null key, which never happens.
            }
        }
        return null;
    }
}
