/*
 * Operations of a DOIP client: repository greeting, listing operations, object retrieve, create,
 * update and delete, registry search and indexing, and invoking an object; DOAClient implements
 * them by blocking, and AsyncDOAClient overrides most to reply through a callback and return null.
 */
package syrorio.doip.client;

import syrorio.doip.codec.bean.DigitalObject;
import syrorio.doip.codec.message.DoMessage;

import com.google.gson.JsonObject;

public interface DOAClientInterface {
    public DoMessage hello(String repoID) throws Exception;

    public DoMessage listOperations(String doID) throws Exception;

    public DoMessage retrieve(String doID, String element,
                              String includeElementData) throws Exception;

    public DoMessage create(String repoID, DigitalObject digitalObject) throws Exception;

    /**
     * repoID names the target repository; the async implementation looks it up from doID when
     * null.
     */
    public DoMessage delete(String doID, String repoID) throws Exception;

    public DoMessage update(DigitalObject digitalObject) throws Exception;

    public DoMessage search(String registryID, String query, int pageNum, int pageSize) throws Exception;

    public DoMessage index(String registryID, String doID, JsonObject metadata) throws Exception;

    public String call(String doID, String input) throws Exception;

}
