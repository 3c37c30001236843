/*
 * Sends DOIP operations without waiting for replies, delivering each response to a
 * DoMessageCallback instead. Every override first checks that msgHandler is set, then picks a
 * DoipClient through the parent's getDoipClient and getRepoID, passes the request and the callback
 * to the matching async method, and returns null. The callback must be supplied before any
 * operation, either through the public constructor or setMsgHandler. index is not overridden, so
 * it still runs the parent's blocking version.
 */
package syrorio.doip.client;

import syrorio.doip.codec.DoMessageCallback;
import syrorio.doip.codec.IRPUtils.GlobalConfigUtils;
import syrorio.doip.codec.IRPUtils.HRRegister;
import syrorio.doip.codec.bean.DigitalObject;
import syrorio.doip.codec.message.DoMessage;

import java.security.KeyPair;

import org.apache.log4j.Logger;

public class AsyncDOAClient extends DOAClient {
    static Logger logger = Logger.getLogger(AsyncDOAClient.class);
    /**
     * Receives every asynchronous response; while it is null each operation throws before anything
     * is sent.
     */
    public DoMessageCallback msgHandler;

    public AsyncDOAClient(HRRegister hr, KeyPair keypair, String userID, DoMessageCallback msgHandler) {
        super(hr, keypair, userID);
        this.msgHandler = msgHandler;
    }

    /**
     * Builds a new client from the current GlobalConfigUtils values on every call, with no
     * callback, so callers must chain setMsgHandler before using it.
     */
    public static AsyncDOAClient getGlobalInstance() {
        return new AsyncDOAClient(
                GlobalConfigUtils.User_Handle,
                GlobalConfigUtils.localKeyPair,
                GlobalConfigUtils.hrRegister);
    }

    /**
     * Takes its arguments in a different order from the public constructor and leaves msgHandler
     * null.
     */
    AsyncDOAClient(String userID, KeyPair keypair, HRRegister hr) {
        super(hr, keypair, userID);
    }

    /**
     * Returns this so the handler can be set in the same expression that obtains the client.
     */
    public AsyncDOAClient setMsgHandler(DoMessageCallback msgHandler) {
        this.msgHandler = msgHandler;
        return this;
    }

    @Override
    public DoMessage hello(String repoID) throws Exception {
        if (msgHandler == null) {
            throw new Exception("msgHandler not initialized");
        }
        DoipClient doip = getDoipClient(repoID);
        doip.asyncHello(repoID, msgHandler);
        // The reply arrives later through msgHandler, so there is nothing to return here.
        return null;
    }

    @Override
    public DoMessage listOperations(String doID) throws Exception {
        if (msgHandler == null) {
            throw new Exception("msgHandler not initialized");
        }
        DoipClient doip = getDoipClient(getRepoID(doID));
        doip.asyncListOperation(doID, msgHandler);
        return null;
    }

    @Override
    public DoMessage retrieve(String doID, String element, String includeElementData) throws Exception {
        if (msgHandler == null) {
            throw new Exception("msgHandler not initialized");
        }
        DoipClient doip = getDoipClient(getRepoID(doID));
        doip.asyncRetrieve(doID, msgHandler, element, includeElementData);
        return null;
    }

    @Override
    public DoMessage create(String repoID, DigitalObject digitalObject) throws Exception {

        if (msgHandler == null) {
            throw new Exception("msgHandler not initialized");
        }

        // Registration still happens synchronously: a non-empty id is re-registered under repoID,
        // otherwise a new identifier is written into digitalObject.id before asyncCreate, so the
        // sent object carries it.
        if (digitalObject.id != null && !digitalObject.id.equals(""))
            re_registerDO(digitalObject.id, repoID, "");
        else
            digitalObject.id = registerDO(repoID, "");
        DoipClient doip = getDoipClient(repoID);
        doip.asyncCreate(repoID, digitalObject, msgHandler);
        return null;
    }

    @Override
    public DoMessage delete(String doID, String repoID) throws Exception {
        if (msgHandler == null) {
            throw new Exception("msgHandler not initialized");
        }
        DoipClient doip;
        // A null repoID falls back to the repository recorded in the handle record of doID.
        if (repoID == null) {
            doip = getDoipClient(getRepoID(doID));
        } else {
            doip = getDoipClient(repoID);
        }
        doip.asyncDelete(doID, msgHandler);
        return null;
    }

    @Override
    public DoMessage update(DigitalObject digitalObject) throws Exception {
        if (msgHandler == null) {
            throw new Exception("msgHandler not initialized");
        }
        DoipClient doip = getDoipClient(getRepoID(digitalObject.id));
        doip.asyncUpdate(digitalObject, msgHandler);
        return null;
    }

    @Override
    public DoMessage search(String registryID, String query, int pageNum, int pageSize) throws Exception {
        if (msgHandler == null) {
            throw new Exception("msgHandler not initialized");
        }
        DoipClient doip = getDoipClient(registryID);
        doip.asyncSearch(query, pageNum, pageSize, msgHandler);
        return null;
    }

    /**
     * Returns null rather than the response body; the result reaches msgHandler.
     */
    @Override
    public String call(String doID, String input) throws Exception {
        if (msgHandler == null) {
            throw new Exception("msgHandler not initialized");
        }
        DoipClient doip = getDoipClient(getRepoID(doID));
        doip.asyncCall(doID, input, msgHandler);
        return null;
    }
}
