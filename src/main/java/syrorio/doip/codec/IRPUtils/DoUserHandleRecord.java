/*
 * Holds a user handle record that is sent under the "dou/" path and read from or written to JSON
 * with Gson by matching field names.
 */
package syrorio.doip.codec.IRPUtils;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class DoUserHandleRecord extends HandleRecord {

    public String identifier;
    public String pubkey;
    public String privs;
    public String desc;

    @Override
    public Map<String, String> toRegisterMap() {
        Map<String, String> reqMap = new HashMap<>();
        reqMap.put("identifier", identifier);
        reqMap.put("pubkey", pubkey);
        reqMap.put("privs", privs);
        reqMap.put("desc", desc);
        reqMap.put("password", "PASSWORD");
        return reqMap;
    }

    @Override
    public String getId() {
        return identifier;
    }

    @Override
    public String getSubUrl() {
        return "dou/";
    }

    public static DoUserHandleRecord fromJSON(String json) {
        return new Gson().fromJson(json, DoUserHandleRecord.class);
    }
    /**
     * Gson leaves out fields that are null by default, so the JSON carries only the fields that
     * are set.
     */
    public String toJson(){
        return new Gson().toJson(this);
    }
}
