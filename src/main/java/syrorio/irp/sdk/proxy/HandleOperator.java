package syrorio.irp.sdk.proxy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.handle.hdllib.AbstractMessage;
import net.handle.hdllib.AbstractResponse;
import net.handle.hdllib.AddValueRequest;
import net.handle.hdllib.AdminRecord;
import net.handle.hdllib.AuthenticationInfo;
import net.handle.hdllib.Common;
import net.handle.hdllib.CreateHandleRequest;
import net.handle.hdllib.DeleteHandleRequest;
import net.handle.hdllib.Encoder;
import net.handle.hdllib.GsonUtility;
import net.handle.hdllib.HandleException;
import net.handle.hdllib.HandleResolver;
import net.handle.hdllib.HandleValue;
import net.handle.hdllib.ListHandlesRequest;
import net.handle.hdllib.ListHandlesResponse;
import net.handle.hdllib.ListNAsRequest;
import net.handle.hdllib.ListNAsResponse;
import net.handle.hdllib.ModifyValueRequest;
import net.handle.hdllib.RemoveValueRequest;
import net.handle.hdllib.ResolutionRequest;
import net.handle.hdllib.Util;

/**
 * Wraps Handle System admin operations behind JSON-string results; every instance method sends to
 * the server at the configured address and signs with one admin key.
 */
public class HandleOperator {
  private final HandleServerConfig handleServerConfig;
  private final AuthenticationInfo authInfo;

  public HandleOperator(String ip, String adminIdHandle, int adminIdIndex, String privateKeyPath) {
    handleServerConfig = new HandleServerConfig(ip, adminIdHandle, adminIdIndex, privateKeyPath);
    // authInfo is null when the key cannot be loaded; later requests are then sent unauthenticated
    // and only createHandle skips its admin record.
    authInfo = handleServerConfig.generateAuthInoFromPriKey();
  }

  /**
   * resolve a handle type given a handle
   * 
   * @param: handle, A handle like "0.NA/10801.05346"
   * @param: handleType, all type of values that we want to resolve, like "URL"
   * @param: handleIndex, eg. int[]{1}, this is also all array
   */
  public static String resolveHandle(String handle, String[] handleType, int[] handleIndex) {
    // Null handle or type list is passed to the request as is; null types and indexes mean no
    // filtering by type or index.
    byte[] handleName = null;
    byte[][] handleTypeByteList = null;
    // Stays -1 unless the server answered with an error, so -1 in the output also covers failures
    // before or during sending.
    int responseCode = -1;
    if (handle != null) {
      handleName = Util.encodeString(handle);
    }
    if (handleType != null) {
      handleTypeByteList = new byte[handleType.length][];
      for (int i = 0; i < handleType.length; i++) {
        handleTypeByteList[i] = Util.encodeString(handleType[i]);
      }
    }

    try {
      // Unlike the instance methods, this uses a plain HandleResolver, so it resolves through the
      // normal global lookup rather than the configured server.
      ResolutionRequest request = new ResolutionRequest(handleName, handleTypeByteList, handleIndex, null);
      HandleResolver resolver = new HandleResolver();
      AbstractResponse response = resolver.processRequest(request);
      if (response.responseCode != AbstractMessage.RC_SUCCESS) {
        responseCode = response.responseCode;
        throw new HandleException(HandleException.INTERNAL_ERROR, "<resolving " + handle + "> " + response);
      }
      // GsonUtility registers the handle library's serializers, so the response is written in its
      // JSON form rather than by raw field reflection.
      GsonBuilder gsonBuilder = GsonUtility.setup(new GsonBuilder());
      Gson gson = gsonBuilder.create();
      return gson.toJson(response);
    } catch (Exception e) {
      // Errors never propagate: any exception, including a server error, becomes {"responseCode",
      // "handle", "values"} with the exception text in "values".
      JsonObject expInfo = new JsonObject();
      expInfo.addProperty("responseCode", responseCode);
      expInfo.addProperty("handle", handle);
      expInfo.addProperty("values", e.toString());
      return expInfo.toString();
    }
  }

  /**
   * List all handles given a prefix(NA) use the Handle Lookup Service(LHS).
   * 
   * @return json string. If list success {"responseCode":,"NamingAuthority":,"values":[], } else
   *         {"responseCode":,"NamingAuthority":, "values":"" }
   * 
   * @param: prefix, Naming Authority (handle prefix)
   */
  public String listHandlesUnderNA(String prefix) {
    JsonObject result = new JsonObject();
    // Set from the response before the success check, so a server error code is reported while
    // exceptions thrown earlier leave -1.
    int responseCode = -1;
    result.addProperty("NamingAuthority", prefix);
    try {
      byte[] someHandle = Util.encodeString(prefix);
      ListHandlesRequest request = new ListHandlesRequest(someHandle, authInfo);
      ProxyHandleResolver resolver = new ProxyHandleResolver(handleServerConfig.getIpAddress());
      // findLocalSites is overridden to point at the configured IP, so the request goes only to
      // that one server.
      AbstractResponse response = resolver.sendRequestToService(request, resolver.findLocalSites(request));
      responseCode = response.responseCode;
      if (response.responseCode != AbstractMessage.RC_SUCCESS) {
        throw new HandleException(HandleException.INTERNAL_ERROR, "<list_handles_under_NA " + prefix + "> " + response);
      }
      // On success "values" is a JSON array; on failure it is a string, so callers must check the
      // type or responseCode.
      result.add("values", ProxyUtil.handleArraysToJson(((ListHandlesResponse) response).handles));
    } catch (Exception e) {
      // A ClassCastException from an unexpected response type also lands here with the code
      // already set to success.
      result.addProperty("values", e.toString());
    }
    // Added last so it reflects the server code even when the catch ran.
    result.addProperty("responseCode", responseCode);
    return result.toString();
  }

  /**
   * List all naming authorities under a prefix(NA) use the Handle Lookup Service(LHS).
   * 
   * @return json string. If list success {"responseCode":,"NamingAuthority":,"values":[], } else
   *         {"responseCode":,"NamingAuthority":, "values":"" }
   * 
   * @param: prefix, Naming Authority (handle prefix)
   */
  public String listNAs(String prefix) {
    JsonObject result = new JsonObject();
    int responseCode = -1;
    result.addProperty("NamingAuthority", prefix);
    try {
      byte[] someHandle = Util.encodeString(prefix);
      ListNAsRequest request = new ListNAsRequest(someHandle, authInfo);
      // Same routing as listHandlesUnderNA: only the configured server is asked.
      ProxyHandleResolver resolver = new ProxyHandleResolver(handleServerConfig.getIpAddress());
      AbstractResponse response = resolver.sendRequestToService(request, resolver.findLocalSites(request));
      responseCode = response.responseCode;
      if (response.responseCode != AbstractMessage.RC_SUCCESS) {
        throw new HandleException(HandleException.INTERNAL_ERROR, "<list_subNAs_under_NA " + prefix + "> " + response);
      }
      result.add("values", ProxyUtil.handleArraysToJson(((ListNAsResponse) response).handles));
    } catch (Exception e) {
      result.addProperty("values", e.toString());
    }
    result.addProperty("responseCode", responseCode);
    return result.toString();
  }

  /**
   * Create a handle under the user's naming authority
   * 
   * @return json string. If create success {"responseCode":, "responseInfo":"Create Success"} else
   *         {"responseCode":, "responseInfo":"" }
   * 
   * @param: handle, a handle like "0.NA/10801.05346"
   * @param: valuesToCreate, list<Map> data include (Int)index, (String)type, (String)data;
   */
  public String createHandle(String handle, List<Map<String, String>> valuesToCreate) {
    JsonObject result = new JsonObject();
    int responseCode = -1;
    // The key "Handle Identity" contains a space; clients must read it verbatim.
    result.addProperty("Handle Identity", handle);
    try {
      // Rejects any caller value at index 300, keeping that slot free for the admin record added
      // below.
      List<HandleValue> valuesList = ProxyUtil.transDataToHandleValue(valuesToCreate);
      // append an adminType record on the tail of the given handle informations.
      // this add all privileges for the admin. that means uses can change the handle from all
      // authentication type like: change URL, delete handle ......
      if (authInfo != null) {
        AdminRecord adminRecord =
            new AdminRecord(authInfo.getUserIdHandle(), authInfo.getUserIdIndex(), true, true, true, true, true, true,
                true, true, true, true, true, true);
        // Index 300 is reserved by transDataToHandleValue, so this record cannot collide with a
        // caller value.
        HandleValue adminValue = new HandleValue(300, Common.ADMIN_TYPE, Encoder.encodeAdminRecord(adminRecord));
        valuesList.add(adminValue);
      }
      // The admin record is the last element, after all caller values in their given order.
      HandleValue[] valuesArray = valuesList.toArray(new HandleValue[] {});

      CreateHandleRequest request = new CreateHandleRequest(Util.encodeString(handle), valuesArray, authInfo);
      ProxyHandleResolver resolver = new ProxyHandleResolver(handleServerConfig.getIpAddress());
      AbstractResponse response = resolver.sendRequestToService(request, resolver.findLocalSites(request));
      responseCode = response.responseCode;
      if (response.responseCode != AbstractMessage.RC_SUCCESS) {
        throw new HandleException(HandleException.INTERNAL_ERROR, "<Creating " + handle + "> " + response);
      }
      result.addProperty("responseInfo", "Create Success");
    } catch (Exception e) {
      result.addProperty("responseInfo", e.toString());
    }
    // Stays -1 when conversion of the input values fails, since no request was sent.
    result.addProperty("responseCode", responseCode);
    return result.toString();
  }

  /**
   * Add one handle record /handle value into the given handle
   * 
   * @return json string. If add success {"responseCode":, "responseInfo":"Add Handle Values
   *         Success"} else {"responseCode":, "responseInfo":"" }
   * 
   * @param: handle, a handle like "0.NA/10801.05346"
   * @param: valueToAdd, HandleValueData include (Int)index, (String)type, (String)data;
   */
  public String addHandleValue(String handle, Map<String, String> valueToAdd) {
    // Wrapped in a mutable list so the single value follows exactly the batch path; a null map
    // fails there and is reported in responseInfo.
    List<Map<String, String>> valuesToAdd = new ArrayList<>(Arrays.asList(valueToAdd));
    return addHandleValues(handle, valuesToAdd);
  }

  /**
   * add multiple handle records/handle values into the given handle
   * 
   * @return json string. If add success {"responseCode":, "responseInfo":"Add Handle Values
   *         Success"} else {"responseCode":, "responseInfo":"" }
   * 
   * @param: handle, a handle like "0.NA/10801.05346"
   * @param: valuesToAdd, list<Map> data include (Int)index, (String)type, (String)data;
   */
  public String addHandleValues(String handle, List<Map<String, String>> valuesToAdd) {
    JsonObject result = new JsonObject();
    int responseCode = -1;
    try {
      // Unlike createHandle, no admin record is appended, and index 300 is still refused.
      List<HandleValue> valuesList = ProxyUtil.transDataToHandleValue(valuesToAdd);
      HandleValue[] valuesArray = valuesList.toArray(new HandleValue[] {});

      AddValueRequest request = new AddValueRequest(Util.encodeString(handle), valuesArray, authInfo);
      ProxyHandleResolver resolver = new ProxyHandleResolver(handleServerConfig.getIpAddress());
      AbstractResponse response = resolver.sendRequestToService(request, resolver.findLocalSites(request));
      responseCode = response.responseCode;
      if (response.responseCode != AbstractMessage.RC_SUCCESS) {
        throw new HandleException(HandleException.INTERNAL_ERROR,
            "<Adding Handle Values under" + handle + "> " + response);
      }
      result.addProperty("responseInfo", "Add Handle Values Success");
    } catch (Exception e) {
      result.addProperty("responseInfo", e.toString());
    }
    result.addProperty("responseCode", responseCode);
    return result.toString();
  }

  /**
   * Modify one handle records/handle values into the given handle
   * 
   * @return json string. If update success {"responseCode":, "responseInfo":"Update Handle Values
   *         Success"} else {"responseCode":, "responseInfo":"" }
   * 
   * @param: handle, a handle like "0.NA/10801.05346"
   * @param: valueToModify, Map data include (Int)index, (String)type, (String)data;
   */
  public String modifyHandleValue(String handle, Map<String, String> valueToModify) {
    // Single-value form of modifyHandleValues, with the same error reporting.
    List<Map<String, String>> valuesToModify = new ArrayList<>(Arrays.asList(valueToModify));
    return modifyHandleValues(handle, valuesToModify);
  }

  /**
   * Modify multiple handle records/handle values into the given handle
   * 
   * @return json string. If update success {"responseCode":, "responseInfo":"Update Handle Values
   *         Success"} else {"responseCode":, "responseInfo":"" }
   * 
   * @param: handle, a handle like "0.NA/10801.05346"
   * @param: valuesToModify, list<Map> data include (Int)index, (String)type, (String)data;
   */
  public String modifyHandleValues(String handle, List<Map<String, String>> valuesToModify) {
    JsonObject result = new JsonObject();
    int responseCode = -1;
    try {
      // Values are matched by index on the server, so each map needs an existing index; 300 is
      // refused here, so an admin record at that index cannot be modified through this path.
      List<HandleValue> valuesList = ProxyUtil.transDataToHandleValue(valuesToModify);
      HandleValue[] valuesArray = valuesList.toArray(new HandleValue[] {});

      ModifyValueRequest request = new ModifyValueRequest(Util.encodeString(handle), valuesArray, authInfo);
      ProxyHandleResolver resolver = new ProxyHandleResolver(handleServerConfig.getIpAddress());
      AbstractResponse response = resolver.sendRequestToService(request, resolver.findLocalSites(request));
      responseCode = response.responseCode;
      if (response.responseCode != AbstractMessage.RC_SUCCESS) {
        throw new HandleException(HandleException.INTERNAL_ERROR,
            "<Updating Handle Values under" + handle + "> " + response);
      }
      result.addProperty("responseInfo", "Update Handle Values Success");
    } catch (Exception e) {
      result.addProperty("responseInfo", e.toString());
    }
    result.addProperty("responseCode", responseCode);
    return result.toString();
  }

  /**
   * delete a handle, use authentication information.
   * 
   * @return json string. If delete success {"responseCode":, "responseInfo":"Delete Handle
   *         Success"} else {"responseCode":, "responseInfo":"" }
   * 
   * @param: handle, a handle like "0.NA/10801.05346"
   */
  public String deleteHandle(String handle) {
    JsonObject result = new JsonObject();
    int responseCode = -1;
    try {
      // Sent with whatever authInfo holds, including null when the key failed to load.
      DeleteHandleRequest request = new DeleteHandleRequest(Util.encodeString(handle), authInfo);
      ProxyHandleResolver resolver = new ProxyHandleResolver(handleServerConfig.getIpAddress());
      AbstractResponse response = resolver.sendRequestToService(request, resolver.findLocalSites(request));
      responseCode = response.responseCode;
      if (response.responseCode != AbstractMessage.RC_SUCCESS) {
        throw new HandleException(HandleException.INTERNAL_ERROR, "<Deleting handle " + handle + "> " + response);
      }
      result.addProperty("responseInfo", "Delete Handle Success");
    } catch (Exception e) {
      result.addProperty("responseInfo", e.toString());
    }
    result.addProperty("responseCode", responseCode);
    return result.toString();
  }

  /**
   * Remove a handle record from the given handle.
   * 
   * @return json string. If remove success {"responseCode":, "responseInfo":"Remove Handle Value
   *         Success"} else {"responseCode":, "responseInfo":"" }
   * 
   * @param: handle, a handle like "0.NA/10801.05346"
   * @param: handleValueIndex, int value of the index of the handle value.
   */
  public String removeHandleValue(String handle, int handleValueIndex) {
    JsonObject result = new JsonObject();
    int responseCode = -1;
    try {
      // No local check on the index; any value, including 300, is left to the server to accept or
      // refuse.
      RemoveValueRequest request = new RemoveValueRequest(Util.encodeString(handle), handleValueIndex, authInfo);
      ProxyHandleResolver resolver = new ProxyHandleResolver(handleServerConfig.getIpAddress());
      AbstractResponse response = resolver.sendRequestToService(request, resolver.findLocalSites(request));
      responseCode = response.responseCode;
      if (response.responseCode != AbstractMessage.RC_SUCCESS) {
        throw new HandleException(HandleException.INTERNAL_ERROR,
            "<Removing handle value index " + handleValueIndex + "under " + handle + "> " + response);
      }
      result.addProperty("responseInfo", "Remove Handle Value Success");
    } catch (Exception e) {
      result.addProperty("responseInfo", e.toString());
    }
    result.addProperty("responseCode", responseCode);
    return result.toString();
  }

}
