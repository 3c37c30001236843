package syrorio.doip.codec.bean;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// a digital object; its wire form is its JSON
public class DigitalObject {
    public String id;
    public DoType type;
    public JsonObject attributes;
    /**
     * Starts empty so callers can add elements without a null check.
     */
    public List<Element> elements = new ArrayList<>();

    /**
     * Used by parse for a body that is not a DO.
     */
    private DigitalObject() {
    }

    public DigitalObject(String id, DoType type) {
        this.id = id;
        this.type = type;
    }

    public void addAttribute(String key, String value) {
        // Attributes are created on first use.
        if (attributes == null)
            attributes = new JsonObject();
        attributes.addProperty(key, value);
    }

    public void addAttribute(String key, int value) {
        if (attributes == null)
            attributes = new JsonObject();
        attributes.addProperty(key, value);
    }

    public byte[] toByteArray() {
        // Gson form in the platform charset; parse reads it back.
        return new Gson().toJson(this).getBytes();
    }

    // a body that is not a DO's JSON gives an object without id and attributes
    public static DigitalObject parse(byte[] bytes) throws IOException {
        DigitalObject d = null;
        try {
            // Malformed JSON or a non-object is swallowed, and empty input gives null; both end as
            // an empty object.
            d = new Gson().fromJson(new String(bytes), DigitalObject.class);
        } catch (JsonParseException | IllegalStateException e) {
            // not a DO
        }
        return d == null ? new DigitalObject() : d;
    }
}
