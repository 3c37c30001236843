/*
 * Static helpers that build public-key authentication from a key file, decode arrays of handle
 * names into a JSON array of strings, and turn maps with index, type and data keys into handle
 * values.
 */
package syrorio.irp.sdk.proxy;

import com.google.gson.JsonArray;

import java.io.File;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.handle.hdllib.AuthenticationInfo;
import net.handle.hdllib.HandleValue;
import net.handle.hdllib.PublicKeyAuthenticationInfo;
import net.handle.hdllib.Util;

public class ProxyUtil {

  /**
   * Any failure while reading the key is thrown to the caller, not turned into null.
   */
  public static AuthenticationInfo generateAuthInfoFromPriKey(String privateKeyPath, String adminHandleID,
      int adminHandleIndex) throws Exception {
    // User authentication
    PrivateKey privateKey = Util.getPrivateKeyFromFileWithPassphrase(new File(privateKeyPath), null);
    return new PublicKeyAuthenticationInfo(Util.encodeString(adminHandleID), adminHandleIndex, privateKey);
  }

  /**
   * Names are decoded in array order, one JSON string each.
   */
  public static JsonArray handleArraysToJson(byte[][] handles) {
    JsonArray handleArray = new JsonArray();
    for (int i = 0; i < handles.length; i++) {
      handleArray.add(Util.decodeString(handles[i]));
    }
    return handleArray;
  }

  /**
   * Entries are converted in list order, and the first bad entry throws, so no partial list is
   * returned.
   */
  public static List<HandleValue> transDataToHandleValue(List<Map<String, String>> handleValueData) throws Exception {
    List<HandleValue> handleValues = new ArrayList<HandleValue>();
    for (int i = 0; i < handleValueData.size(); i++) {
      Map<String, String> valueData = handleValueData.get(i);
      // Index text such as "1" gives index 1, while a missing or non-numeric index throws
      // NumberFormatException.
      int index = Integer.parseInt(valueData.get("index"));
      // Index 300 is rejected because handle creation appends its admin record at that index.
      if (index == 300) {
        throw new Exception("Handle value index can't be 300!");
      }
      String type = valueData.get("type");
      String data = valueData.get("data");
      // a value without data (a record field left null) is stored with empty data
      HandleValue handleValue = new HandleValue(index, type, data == null ? "" : data);
      handleValues.add(handleValue);
    }
    return handleValues;
  }

}
