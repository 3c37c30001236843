/*
 * Holds a digital object handle record that HRRegister sends to the handle service as a flat
 * string map under the "do/" path. It is rebuilt from resolve responses with Gson, so its field
 * names must match the JSON keys.
 */
package syrorio.doip.codec.IRPUtils;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class DoHandleRecord extends HandleRecord {
    public String identifier;
    public String format;
    public String owner;
    public String repository;
    public String registertime;
    public String pubkey;

    public DoHandleRecord() {

    }

    public DoHandleRecord(String rep, String owner) {
        repository = rep;
        this.owner = owner;

    }

    @Override
    public Map<String, String> toRegisterMap() {
        // Null fields are still put as keys, and MapToString later skips null values when it
        // builds the signed string.
        Map<String, String> reqMap = new HashMap<>();
        reqMap.put("identifier", identifier);
        reqMap.put("format", format);
        reqMap.put("owner", owner);
        reqMap.put("repository", repository);
        reqMap.put("registertime", registertime);
        reqMap.put("pubkey", pubkey);
        return reqMap;
    }

    @Override
    public String getId() {
        return identifier;
    }

    @Override
    public String getSubUrl() {
        return "do/";
    }

    public static DoHandleRecord fromJSON(String json) {
        return new Gson().fromJson(json, DoHandleRecord.class);
    }
}
