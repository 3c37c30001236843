/*
 * Walks a full provider session against a registry and a repository. It resolves and connects to
 * the registry, probes it with hello and listOperations, searches it for a repository and connects
 * to the handle picked from the result. It then applies handles for a user, an object and the
 * object's metadata, creates, retrieves and updates the object in that repository, and finally
 * stores Dublin Core metadata for it in the registry. The steps run in sequence in main, and later
 * steps reuse the ids and clients set up earlier.
 */
package org.torbevia.app.client;

import syrorio.doip.codec.IRPUtils.GlobalConfigUtils;
import syrorio.doip.codec.bean.DigitalObject;
import syrorio.doip.codec.cert.Signature.JWK;
import syrorio.doip.codec.message.DoMessage;
import syrorio.doip.sdk.client.Client;
import syrorio.doip.sdk.client.Config;
import syrorio.doip.sdk.common.DublinCore;
import syrorio.doip.sdk.irp.DoHandleRecord;
import syrorio.doip.sdk.irp.IRPProxyCNRI;
import syrorio.doip.sdk.irp.UserHandleRecord;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.torbevia.app.Utils;

public class ExampleClientProvider {
    static String defaultConfigFile = "default_client.conf";
    static Config conf;
    static {
        try {
            conf = Config.fromFile(defaultConfigFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    static String registryId = "20.500.12750/Registry.Test.01";
    static IRPProxyCNRI irpProxyCNRI = new IRPProxyCNRI();
    static Utils utils = new Utils();
    static Logger logger = Logger.getLogger(ExampleClientProvider.class);
    public static void main(String[] args) throws IOException {
        logger.info("get registry address by resolve registry id");
        logger.info("registry id: " + registryId);
        String registryUrl = utils.resolveServerUrl(registryId);
        logger.info("resolve registry url as:" + registryUrl);
        Client regiClient = new Client(registryUrl, "delimiter", registryId);
        logger.info("connected to registry: " + registryUrl);
        String registryInfo = utils.getSerializedDo(regiClient.doipClient.hello(registryId).body); // test hello function in registry
        logger.info("registry info: " + registryInfo);
        String supportedOperations = new String(regiClient.doipClient.listOperations(registryId).body); // test ListOperations function in registry
        logger.info("registry support operations are: " + supportedOperations);

        logger.info("search for repository"); // test search function of registry
        String searchResult = new String(regiClient.doipClient.search(registryId, "TLS Repository", 0, -1).body);
        logger.info("search result: " + searchResult);
        // The handle taken from the search result decides which repository every later object call
        // goes to.
        String targetRepositoryId = utils.getHandleFromSearchResult(searchResult);
        logger.info("choose one repository as: " + targetRepositoryId);
        String targetRepositoryUrl = utils.resolveServerUrl(targetRepositoryId);
        logger.info("resolve repository url as:" + targetRepositoryUrl);
        Client repoClient = new Client(targetRepositoryUrl, "delimiter", targetRepositoryId);
        logger.info("connected to repository");
        String targetRepositoryInfo = utils.getSerializedDo(repoClient.doipClient.hello(targetRepositoryId).body); // test hello function in repository
        logger.info("target repository info: " + targetRepositoryInfo);
        // The same listOperations probe is repeated against the chosen repository, reusing
        // supportedOperations.
        supportedOperations = new String(repoClient.doipClient.listOperations(targetRepositoryId).body); // test ListOperations function in repository
        logger.info("target repository support operations are: " + supportedOperations);

        String prefix = "20.500.12750";
        String userId = prefix+"/"+"DoUser.Test.001";
        String doId = prefix+"/"+"Do.Test.001";
        String doData = "hello doa world";
        String doDataUpdate = "hello doa world, again";

        // The user handle carries the public half of the local key pair in JWK form.
        String jwkPublicKey = JWK.getJWKFormatPK(GlobalConfigUtils.localKeyPair.getPublic());
        UserHandleRecord userHandleRecordRepo = new UserHandleRecord(userId, jwkPublicKey);

        logger.info("apply user handle");
        // Handles are applied before any create: the object's record names the user and the chosen
        // repository, and the metadata record names the same user and the registry.
        irpProxyCNRI.apply(userId, userHandleRecordRepo.toHandleRecord());
        logger.info("apply do handle");
        DoHandleRecord doHandleRecord = new DoHandleRecord(doId, "String", userId, targetRepositoryId);
        irpProxyCNRI.apply(doId, doHandleRecord.toHandleRecord());
        String doMetadataHandle = prefix+"/"+"MetaDo.Test.001";
        DoHandleRecord metaDataHandleRecord = new DoHandleRecord(doMetadataHandle, "String", userId, registryId);
        irpProxyCNRI.apply(doMetadataHandle, metaDataHandleRecord.toHandleRecord());

        logger.info("create do in repository");
        DigitalObject digitalObject = utils.generateDo(doId, doData);
        DoMessage res = repoClient.doipClient.create(targetRepositoryId,digitalObject); // test create function in repository
        utils.processResponse(res);
        logger.info("now test retrieve do");
        res = repoClient.doipClient.retrieve(doId, "", "true");
        utils.processResponse(res);
        logger.info("now test update do");
        // Update sends a whole new object under the same doId, built the same way as the created
        // one but with the new text.
        digitalObject = utils.generateDo(doId, doDataUpdate);
        res = repoClient.doipClient.update(digitalObject);
        utils.processResponse(res);

        logger.info("create metadata for do in registry");
        // The metadata is given both its own handle and doId, linking the registry entry to the
        // object stored in the repository.
        DublinCore doMetadata = new DublinCore(userId, "this is a text test do", doMetadataHandle, doId, "public", "text/plain","Do");
        digitalObject = utils.generateMetadataDo(doMetadata);
        res = regiClient.doipClient.create(registryId,digitalObject); // test create function in registry
        utils.processResponse(res);

        logger.info("done. exit.");
        // Ends the JVM with status 0, stopping any threads still running.
        System.exit(0);
    }
}
