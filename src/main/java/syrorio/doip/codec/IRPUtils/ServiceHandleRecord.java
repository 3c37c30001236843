/*
 * Holds a service handle record that is sent under the "service/" path and parsed from resolve
 * responses with Gson.
 */
package syrorio.doip.codec.IRPUtils;

import syrorio.doip.codec.bean.ListenerInfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceHandleRecord extends HandleRecord {
    public String identifier;
    public String serviceName;
    public String serviceDescription;
    public String owner;
    /**
     * Kept as a JSON array string, which getListenerInfos parses into ListenerInfo objects on each
     * call.
     */
    public String listeners;
    public String publicKey;

    @Override
    public Map<String, String> toRegisterMap() {
        Map<String, String> reqMap = new HashMap<>();
        reqMap.put("identifier", identifier);
        reqMap.put("serviceName", serviceName);
        reqMap.put("serviceDescription", serviceDescription);
        reqMap.put("listeners", listeners);
        reqMap.put("publicKey", publicKey);
        reqMap.put("owner", owner);
        return reqMap;
    }

    @Override
    public String getId() {
        return identifier;
    }

    @Override
    public String getSubUrl() {
        return "service/";
    }

    public static ServiceHandleRecord fromJSON(String json) {
        return new Gson().fromJson(json, ServiceHandleRecord.class);
    }
    public  List<ListenerInfo> getListenerInfos(){
        // The TypeToken keeps the generic element type, so Gson builds ListenerInfo objects rather
        // than plain maps. A null listeners string gives null.
        return new Gson().fromJson(listeners, new TypeToken<List<ListenerInfo>>(){}.getType());
    }
}
