/*
 * Gson adapter for DoResponse fields, used in place of Gson's default enum constant names.
 */
package syrorio.doip.codec.bean;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

// writes a DoResponse as its status name and reads it back by that name
public class Json4DoResponse implements JsonSerializer<DoResponse>, JsonDeserializer<DoResponse> {
    @Override
    public JsonElement serialize(DoResponse src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getName());
    }

    @Override
    public DoResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        for (DoResponse r : DoResponse.values()) {
            // Linear search over the six statuses by exact string match.
            if (r.getName().equals(json.getAsString()))
                return r;
        }
        // An unknown status string, e.g. "0.DOIP/Status.999", gives null instead of throwing.
        return null;
    }
}
