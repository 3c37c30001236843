/*
 * Finds one digital object through a registry and fetches it from the repository that holds it.
 * The registry id is resolved to a URL and a client searches the registry for "test do". The
 * handle pulled from that result names the target object, and its repository handle is derived
 * from that object handle and resolved in turn. A second client retrieves the object and hands the
 * reply to utils.processResponse.
 */
package org.torbevia.app.client;

import syrorio.doip.codec.message.DoMessage;
import syrorio.doip.sdk.client.Client;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.torbevia.app.Utils;

public class ExampleClientConsumer {
    static Utils utils = new Utils();
    static Logger logger = Logger.getLogger(ExampleClientConsumer.class);

    static String registryId = "20.500.12750/Registry.Test.01";
    public static void main(String[] args) throws IOException {
        logger.info("use registry as: " + registryId);
        String registryUrl = utils.resolveServerUrl(registryId);
        logger.info("resolve registry url as:" + registryUrl);
        Client regiClient = new Client(registryUrl, "delimiter", registryId);
        logger.info("connected to registry: " + registryUrl);
        logger.info("search do from registry ..."); // test search function in registry
        // The reply body bytes become a string in the platform default charset before the object
        // handle is extracted from it.
        String searchResult = new String(regiClient.doipClient.search(registryId, "test do", 0, -1).body);
        String targetDoId = utils.getHandleFromSearchResult(searchResult);
        logger.info("target do id: " + targetDoId);
        String targetRepositoryId = utils.getRepositoryHandleFromDoHandle(targetDoId);
        logger.info("target do is stored in repository: " + targetRepositoryId);
        String repositoryUrl = utils.resolveServerUrl(targetRepositoryId);
        logger.info("resolve repository url to: " + repositoryUrl);
        Client repoClient = new Client(repositoryUrl, "delimiter", targetRepositoryId);
        DoMessage res = repoClient.doipClient.retrieve(targetDoId, "", "true");
        utils.processResponse(res);
    }
}
