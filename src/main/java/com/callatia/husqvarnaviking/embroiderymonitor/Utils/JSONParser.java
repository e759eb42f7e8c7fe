package com.callatia.husqvarnaviking.embroiderymonitor.Utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Converts between JSON text and plain Java values: objects are Dictionary (Hashtable), arrays List (ArrayList),
 * and strings, numbers and booleans stay themselves.
 */
public class JSONParser {

    /**
     * JSON text of a Dictionary, List, String, Number or Boolean, nested as deep as needed. Any other value is
     * written as its toString().
     */
    public static String serializeJSON(Object value) {
        return toJsonElement(value).toString();
    }

    /**
     * The value of JSON text: ArrayList for an array, Hashtable for an object (keys with a null value are left out,
     * since a Hashtable holds no null), String, Number or Boolean. Null for null or text that does not parse.
     */
    public static Object deserializeJSON(String json) {
        if (json == null) {
            return null;
        }
        try {
            return fromJsonElement(JsonParser.parseString(json));
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static JsonElement toJsonElement(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof Dictionary) {
            Dictionary<?, ?> dictionary = (Dictionary<?, ?>) value;
            JsonObject jsonObject = new JsonObject();
            for (Enumeration<?> keys = dictionary.keys(); keys.hasMoreElements(); ) {
                Object key = keys.nextElement();
                jsonObject.add(String.valueOf(key), toJsonElement(dictionary.get(key)));
            }
            return jsonObject;
        }
        if (value instanceof List) {
            JsonArray jsonArray = new JsonArray();
            for (Object item : (List<?>) value) {
                jsonArray.add(toJsonElement(item));
            }
            return jsonArray;
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        return new JsonPrimitive(value.toString());
    }

    private static Object fromJsonElement(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(fromJsonElement(item));
            }
            return list;
        }
        if (element.isJsonObject()) {
            Hashtable<String, Object> table = new Hashtable<>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                Object value = fromJsonElement(entry.getValue());
                if (value != null) {
                    table.put(entry.getKey(), value);
                }
            }
            return table;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            return primitive.getAsNumber();
        }
        return primitive.getAsString();
    }
}
