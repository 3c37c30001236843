/*
 * Blocking DOIP client that turns identifiers into network connections and raises an exception for
 * any unsuccessful reply. Operations addressed to an object first map its id to a repository with
 * getRepoID, then call getDoipClient; operations addressed to a repository or registry call
 * getDoipClient directly. Each call opens a fresh DoipClient authenticated with userID and the
 * private key, sends one request and returns the response only when its code is Success, otherwise
 * throwing DoipException with the code and body text. Identifiers whose first path segment is
 * "test" skip the registry and go to a fixed local TLS listener.
 */
package syrorio.doip.client;

import syrorio.doip.codec.IRPUtils.DoHandleRecord;
import syrorio.doip.codec.IRPUtils.GlobalConfigUtils;
import syrorio.doip.codec.IRPUtils.HRRegister;
import syrorio.doip.codec.IRPUtils.ServiceHandleRecord;
import syrorio.doip.codec.bean.DigitalObject;
import syrorio.doip.codec.bean.DoResponse;
import syrorio.doip.codec.bean.DoType;
import syrorio.doip.codec.bean.DoipMessageFormat;
import syrorio.doip.codec.bean.ListenerInfo;
import syrorio.doip.codec.message.DoMessage;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.KeyPair;

import org.apache.log4j.Logger;

public class DOAClient implements DOAClientInterface {
    static Logger logger = Logger.getLogger(DOAClient.class);

    /**
     * Set once at construction; userID is both the owner written into registered records and the
     * identity used to authenticate each request.
     */
    HRRegister hr;
    KeyPair keypair;
    String userID;

    DOAClient(HRRegister hr, KeyPair keypair, String userID) {
        this.hr = hr;
        this.keypair = keypair;
        this.userID = userID;
    }

    /**
     * Reads the GlobalConfigUtils static values at call time and returns a new instance each time.
     */
    public static DOAClient getGlobalInstance() {
        HRRegister hr = GlobalConfigUtils.hrRegister;
        String cHandle = GlobalConfigUtils.User_Handle;
        KeyPair kp = GlobalConfigUtils.localKeyPair;
        return new DOAClient(hr, kp, cHandle);
    }

    public DoHandleRecord resolveDO(String handle) {
        return hr.resolveDo(handle);
    }

    public ServiceHandleRecord resolveDOIPService(String handle) {
        return hr.resolveDOIPService(handle);
    }

    /**
     * The record has no identifier, so the registry assigns one; its JSON reply is parsed and the
     * "identifier" field returned, e.g. {"identifier":"a/1"} yields "a/1".
     */
    public String registerDO(String repoID, String format) {
        DoHandleRecord dohr = new DoHandleRecord();
        dohr.repository = repoID;
        dohr.format = format;
        dohr.owner = userID;
        return JsonParser.parseString(hr.register(dohr)).getAsJsonObject().get("identifier").getAsString();
    }

    /**
     * Same record as registerDO but with the identifier given; the registry's reply string is
     * returned unparsed.
     */
    public String re_registerDO(String doID, String repoID, String format) {
        DoHandleRecord dohr = new DoHandleRecord();
        dohr.identifier = doID;
        dohr.repository = repoID;
        dohr.format = format;
        dohr.owner = userID;
        return hr.reregister(dohr);
    }

    protected DoipClient getDoipClient(String repoID) throws LHSException {
        // Only the first segment is compared, so "test/anything" routes to the local listener with
        // the delimiter message format.
        if (repoID.split("/")[0].equals("test")) {
            logger.info("[DOIP] create Client, connect to listener:tls://127.0.0.1:9000");
            return DoipClient.createByRepoUrlAndMsgFmt(
                            "tls://127.0.0.1:9000",
                            DoipMessageFormat.DELIMITER.getName())
                    .setAuthentication(userID, keypair.getPrivate());
        } else if (!GlobalConfigUtils.getIdentifierType(repoID).equals("doip")) {
            logger.info("not a DOIP service handle record");
            throw new LHSException("not a DOIP service identifier: " + repoID);
        } else {
            //resolve RepoID
            ServiceHandleRecord repo = hr.resolveDOIPService(repoID);
            if (repo == null) {
                throw new LHSException("resolve Repo Handle Record error");
            }
            logger.debug("Listeners: " + repo.listeners);
            // Starts from the first listener and switches to the first one using the PACKET
            // format; an empty listener list makes get(0) throw.
            ListenerInfo targetLsnr = repo.getListenerInfos().get(0);
            for (ListenerInfo lsnr : repo.getListenerInfos()) {
                if (lsnr.messageFormat.equals(DoipMessageFormat.PACKET.getName())) {
                    targetLsnr = lsnr;
                    break;
                }
            }
            logger.info("[DOIP] create Client, connect to listener: " + targetLsnr.url);
            return DoipClient.createByRepoUrlAndMsgFmt(targetLsnr.url,
                            targetLsnr.messageFormat)
                    .setAuthentication(userID, keypair.getPrivate());
        }
    }

    protected String getRepoID(String doID) throws LHSException {
        // "test/..." ids map to "test/service", which getDoipClient in turn sends to the local
        // listener.
        if (doID.split("/")[0].equals("test")) {
            logger.info("[DOIP] DOIP Service Identifier: test/service");
            return "test/service";
        } else {
            DoHandleRecord dohr = hr.resolveDo(doID);
            if (dohr == null) {
                throw new LHSException("resolve DO Handle Record error");
            }
            logger.info("[DOIP] DOIP Service Identifier: " + dohr.repository);
            return dohr.repository;
        }
    }

    @Override
    public DoMessage hello(String repoID) throws Exception {
        DoipClient doip = getDoipClient(repoID);
        DoMessage response = doip.hello(repoID);
        // The same check follows every request: any code other than Success becomes a
        // DoipException carrying the code name and the body text.
        if (response.parameters.response != DoResponse.Success) {
            throw new DoipException("response Code: "
                    + response.parameters.response.getName()
                    + "response Message" + new String(response.body));
        } else {
            return response;
        }
    }

    @Override
    public DoMessage listOperations(String doID) throws Exception {
        DoipClient doip = getDoipClient(getRepoID(doID));
        DoMessage response = doip.listOperations(doID);
        if (response.parameters.response != DoResponse.Success) {
            throw new DoipException("response Code: "
                    + response.parameters.response.getName()
                    + "response Message" + new String(response.body));
        } else {
            return response;
        }

    }

    @Override
    public DoMessage retrieve(String doID, String element, String includeElementData) throws Exception {
        DoipClient doip = getDoipClient(getRepoID(doID));
        DoMessage response = doip.retrieve(doID, element, includeElementData);
        if (response.parameters.response != DoResponse.Success) {
            throw new DoipException("response Code: "
                    + response.parameters.response
                    + ";\t Response Message: " + new String(response.body));
        } else {
            return response;
        }
    }

    @Override
    public DoMessage create(String repoID, DigitalObject digitalObject) throws Exception {
        // Registration runs before the DOIP create, so a rejected create still leaves the handle
        // record registered; a newly assigned id is written back into the caller's object.
        if (digitalObject.id != null && !digitalObject.id.equals(""))
            re_registerDO(digitalObject.id, repoID, "");
        else
            digitalObject.id = registerDO(repoID, "");
        DoipClient doip = getDoipClient(repoID);
        DoMessage response = doip.create(repoID, digitalObject);
        if (response.parameters.response != DoResponse.Success) {
            throw new DoipException("response Code: "
                    + response.parameters.response.getName()
                    + "response Message: " + new String(response.body));
        } else {
            return response;
        }
    }

    @Override
    public DoMessage delete(String doID, String repoID) throws Exception {
        // Unlike the async version, repoID is used as given and is not looked up from doID, so it
        // must be supplied.
        DoipClient doip = getDoipClient(repoID);
        DoMessage response = doip.delete(doID);
        if (response.parameters.response != DoResponse.Success) {
            throw new DoipException("response Code: "
                    + response.parameters.response.getName()
                    + "response Message" + new String(response.body));
        } else {
            return response;
        }
    }

    @Override
    public DoMessage update(DigitalObject digitalObject) throws Exception {
        // Routing uses digitalObject.id, which must already be registered to resolve to a
        // repository.
        DoipClient doip = getDoipClient(getRepoID(digitalObject.id));
        DoMessage response = doip.update(digitalObject);
        if (response.parameters.response != DoResponse.Success) {
            throw new DoipException("response Code: "
                    + response.parameters.response.getName()
                    + "response Message" + new String(response.body));
        } else {
            return response;
        }
    }

    @Override
    public DoMessage search(String registryID, String query, int pageNum, int pageSize) throws Exception {
        DoipClient doip = getDoipClient(registryID);
        DoMessage response = doip.search(registryID, query, pageNum, pageSize);
        if (response.parameters.response != DoResponse.Success) {
            throw new DoipException("response Code: "
                    + response.parameters.response.getName()
                    + "response Message" + new String(response.body));
        } else {
            return response;
        }
    }

    @Override
    public DoMessage index(String registryID, String doID, JsonObject metadata) throws Exception {
        // The metadata object is serialized to a JSON string and stored as the "metadata"
        // attribute of a Metadata-type object with id doID, then sent to the registry as a create;
        // no handle is registered for it.
        DigitalObject doMeta = new DigitalObject(doID, DoType.Metadata);
        doMeta.addAttribute("metadata", new Gson().toJson(metadata));
        DoipClient doip = getDoipClient(registryID);
        DoMessage response = doip.create(registryID, doMeta);
        if (response.parameters.response != DoResponse.Success) {
            throw new DoipException("response Code: "
                    + response.parameters.response.getName()
                    + "response Message: " + new String(response.body));
        } else {
            return response;
        }
    }

    @Override
    public String call(String doID, String input) throws Exception {
        DoipClient doip = getDoipClient(getRepoID(doID));
        DoMessage response = doip.call(doID, input);
        if (response.parameters.response != DoResponse.Success) {
            throw new DoipException("response Code: "
                    + response.parameters.response.getName()
                    + "response Message" + new String(response.body));
        } else {
            // Returns the body decoded with the platform default charset rather than the whole
            // message.
            return new String(response.body);
        }
    }

    /**
     * Inner (non-static) class, so it can only be created with an enclosing DOAClient; thrown for
     * unsuccessful replies.
     */
    public class DoipException extends Exception {
        public DoipException(String meg) {
            super(meg);
        }
    }

    /**
     * Thrown when an identifier cannot be resolved or is not a DOIP service identifier.
     */
    public static class LHSException extends Exception {
        public LHSException(String message) {
            super(message);
        }
    }
}
