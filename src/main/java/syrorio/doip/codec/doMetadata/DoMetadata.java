/*
 * Pairs an identifier with a JSON attribute object and converts it to and from a Metadata
 * DigitalObject. Both conversions pass the same JsonObject reference, so edits show up on both
 * sides.
 */
package syrorio.doip.codec.doMetadata;

import syrorio.doip.codec.bean.DigitalObject;
import syrorio.doip.codec.bean.DoType;

import com.google.gson.JsonObject;

public class DoMetadata {
    public String id;
    public JsonObject metadata;

    public DoMetadata(String id) {
        this.id = id;
    }

    public DoMetadata setMetadata(String key, String value) {
        // Created lazily, so metadata stays null until the first key is set.
        if (metadata == null)
            metadata = new JsonObject();
        metadata.addProperty(key, value);
        return this;
    }


    public DigitalObject toDigitalObject() {
        DigitalObject metaDO = new DigitalObject(id, DoType.Metadata);
        metaDO.attributes = metadata;
        return metaDO;
    }


    public static DoMetadata fromDigitalObject(DigitalObject metaDO) {

        DoMetadata meta = new DoMetadata(metaDO.id);
        meta.metadata = metaDO.attributes;
        return meta;
    }



}
