/*
 * Implements IRPProxy against a handle server through HandleOperator, which logs in as a fixed
 * admin user when the class loads. Each operation converts between HandleRecord and the
 * list-of-maps or JSON forms the operator uses. An operation counts as successful only when the
 * server's JSON reply has responseCode equal to the string "1". apply adds the handle prefix
 * before creating a handle, while addHandleRecord passes the handle on unchanged.
 */
package syrorio.doip.sdk.irp;

import syrorio.irp.sdk.proxy.HandleOperator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.log4j.Logger;

public class IRPProxyCNRI implements IRPProxy {


    // global params for handle server
    // private key of the admin
    static String prikeyPath = "d:/admpriv.bin";
    // IP address of the handle server
    static String LHSIPAddress = System.getProperty("LHSIPAddress", "203.0.113.10");
    // handle of the admin user connecting to the handle server
    static String adminUserHandle = "0.NA/20.500.12750";
    // index of the admin user
    static int adminUserIndex = 300;

    // handle prefix
    String handlePrefix = "20.500.12750";
    // operator connected to the handle server as the admin user
    static HandleOperator handleOperator = new HandleOperator(LHSIPAddress, adminUserHandle, adminUserIndex, prikeyPath);

    static String SUCCESS = "1";

    Logger logger = Logger.getLogger( IRPProxyCNRI.class);


    // 根据handle去解析

    @Override
    public HandleRecord resolve(String handle) {

        // Calls the static resolveHandle rather than going through the logged-in handleOperator
        // instance.
        String res = HandleOperator.resolveHandle(handle, null, null);
        JsonObject jsonObject = JsonParser.parseString(res).getAsJsonObject();
        String responseCode = jsonObject.get("responseCode").getAsString();
        if (!responseCode.equals(SUCCESS)) {
            return null;
        }
        // 把json格式转换成handlerecord类型返回
        JsonArray values = jsonObject.get("values").getAsJsonArray();
        logger.info("resolve values: " + values);
        HandleRecord handleRecord = new HandleRecord(handle);
        for (int i = 0; i < values.size(); i++) {

            String index = values.get(i).getAsJsonObject().get("index").getAsString();
            String type = values.get(i).getAsJsonObject().get("type").getAsString();
            // A JSON primitive data.value is taken as plain text, and anything else as its JSON
            // text; e.g. {"index":1,"type":"URL","data":{"value":"x"}} gives
            // HandleValue("1","URL","x").
            JsonElement value = values.get(i).getAsJsonObject().get("data").getAsJsonObject().get("value");
            String data = value.isJsonPrimitive() ? value.getAsString() : value.toString();
            handleRecord.addHandleValue(new HandleValue(index, type, data));
        }

        return handleRecord;
    }

    // 申请新的handle，未给出handle时使用随机的8位字母数字

    @Override
    public boolean apply(String handle, HandleRecord handleRecord) {
        // Drawn on every call, even when the caller supplies a handle.
        String randomId = RandomStringUtils.randomAlphanumeric(8);
        String completeHandle = null;
        // A handle of "abc" becomes 20.500.12750/abc; null or empty becomes the prefix plus eight
        // random letters and digits.
        if (handle == null || handle.equals("")) {
            completeHandle = handlePrefix + "/" + randomId;
        } else {
            // A full handle such as 20.500.12750/x is taken as it is.
            completeHandle = handle.startsWith(handlePrefix + "/") ? handle : handlePrefix + "/" + handle;
        }
        List<Map<String, String>> values = HandleRecord2List(handleRecord);
        logger.info("apply handle as:" + completeHandle);
        logger.debug("handle values: " + values);
        String res = handleOperator.createHandle(completeHandle, values);
        logger.debug("handle create response: " + res);

        String responseCode = getResponseCode(res);
        return responseCode.equals(SUCCESS);
    }

    // 增加handle record

    @Override
    public boolean addHandleRecord(String handle, HandleRecord handleRecord) {
        List<Map<String, String>> values = HandleRecord2List(handleRecord);
        // The handle is sent exactly as given, without the prefix that apply adds.
        String res = handleOperator.addHandleValues(handle, values);
        String responseCode = getResponseCode(res);
        return responseCode.equals(SUCCESS);
    }

    // 把handle record转换成list类型
    private List<Map<String, String>> HandleRecord2List(HandleRecord handleRecord) {
        List<Map<String, String>> values = new LinkedList<>();
        for (HandleValue handleValue : handleRecord.handleValues) {
            Map<String, String> value = new HashMap<>();
            value.put("index", handleValue.index);
            value.put("type", handleValue.type);
            value.put("data", handleValue.data);
            values.add(value);
        }
        return values;
    }

    // 解析handle服务器返回的json格式响应
    private String getResponseCode(String res) {
        // A reply that is not a JSON object, or that lacks responseCode, makes this throw instead
        // of returning a code.
        return JsonParser.parseString(res).getAsJsonObject().get("responseCode").getAsString();
    }


}
