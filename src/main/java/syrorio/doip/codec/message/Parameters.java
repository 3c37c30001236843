/*
 * Holds a message's JSON parameters and turns them into bytes, with Json4DoResponse writing the
 * response field. length and toByteArray reserialize on each call, so they reflect the current
 * fields.
 */
package syrorio.doip.codec.message;

import syrorio.doip.codec.bean.DoResponse;
import syrorio.doip.codec.bean.Json4DoResponse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class Parameters {

  @SerializedName("identifier")
  public String id;
  public String operation;
  public DoResponse response;// only used in response
  public JsonObject attributes;

  /**
   * Transient, so Gson leaves it out of the JSON; it keeps only the latest serialization.
   */
  private transient byte[] cache;

  public int length() {
    genCache();
    return cache.length;
  }

  public byte[] toByteArray() {
    genCache();
    return cache;
  }

  public void setResponse(DoResponse response) {
    this.response = response;
  }

  private void genCache() {
    GsonBuilder gsonBuilder = new GsonBuilder();
    gsonBuilder.registerTypeAdapter(DoResponse.class, new Json4DoResponse());
    Gson gson = gsonBuilder.create();
    cache = gson.toJson(this).getBytes();
  }

  public static Parameters fromJson(String json) {
    GsonBuilder gsonBuilder = new GsonBuilder();
    gsonBuilder.registerTypeAdapter(DoResponse.class, new Json4DoResponse());
    Gson gson = gsonBuilder.create();
    return gson.fromJson(json, Parameters.class);
  }

  public void addAttribute(String key, String value) {
    if (attributes == null) {
      attributes = new JsonObject();
    }
    attributes.addProperty(key, value);
  }

  public void addAttribute(String key, int value) {
    if (attributes == null) {
      attributes = new JsonObject();
    }
    attributes.addProperty(key, value);
  }

  public void flush() {
    // Uses a plain Gson, so response is written by reflection rather than by Json4DoResponse; the
    // next length or toByteArray call replaces this cache.
    cache = new Gson().toJson(this).getBytes();
  }
}
