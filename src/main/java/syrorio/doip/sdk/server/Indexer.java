/*
 * Declares the contract the registry handler relies on: index an object or raw JSON under an id,
 * search into a JSON result, and delete by id.
 */
package syrorio.doip.sdk.server;

import syrorio.doip.codec.bean.DigitalObject;
import syrorio.doip.sdk.common.SearchParameter;

import com.google.gson.JsonObject;

import java.io.IOException;

public interface Indexer  {
    boolean indexDigitalObject(DigitalObject doc) throws IOException;
    boolean indexJson(String handle, String doc) throws IOException;
    JsonObject search(SearchParameter searchParameter) throws IOException;
    boolean deleteDigitalObject(String id);
}
