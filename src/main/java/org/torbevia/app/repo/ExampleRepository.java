/*
 * Starts a repository service and announces it to a registry before serving. It parses
 * default_repo.conf and publishes a service handle record with the local public key and the first
 * listener's address. It then creates Dublin Core metadata describing the service in
 * Registry.Test.01, and only after that step starts the repository over RocksDB storage.
 */
package org.torbevia.app.repo;

import syrorio.doip.codec.IRPUtils.GlobalConfigUtils;
import syrorio.doip.codec.bean.DigitalObject;
import syrorio.doip.codec.bean.DoResponse;
import syrorio.doip.codec.cert.Signature.JWK;
import syrorio.doip.codec.message.DoMessage;
import syrorio.doip.sdk.client.Client;
import syrorio.doip.sdk.common.DublinCore;
import syrorio.doip.sdk.irp.IRPProxyCNRI;
import syrorio.doip.sdk.irp.ServiceHandleRecord;
import syrorio.doip.sdk.server.Config;
import syrorio.doip.sdk.server.Repository;
import syrorio.doip.sdk.server.RepositoryRocksDBStore;
import syrorio.doip.sdk.server.ServiceInfo;

import org.torbevia.app.Utils;

public class ExampleRepository {
    static Utils utils = new Utils();
    public static void main(String[] args) throws Exception {
        String confPath = "default_repo.conf";
        Config.LocalConfig conf = new Config(confPath).Parse();

        String jwkPublicKey = JWK.getJWKFormatPK(GlobalConfigUtils.localKeyPair.getPublic());
        // listeners.get(0) needs at least one listener in the config.
        ServiceHandleRecord serviceHandleRecord = new ServiceHandleRecord(conf.repoID, jwkPublicKey, conf.serviceDescription, conf.listeners.get(0).url, conf.listeners.get(0).protocolVersion);
        IRPProxyCNRI irpProxyCNRI = new IRPProxyCNRI();
        irpProxyCNRI.apply(conf.repoID,serviceHandleRecord.toHandleRecord()); // add instance

        String prefix = "20.500.12750";
        String registryId = "20.500.12750/Registry.Test.01"; // register in Registry.Test.01
        String registryUrl = utils.resolveServerUrl(registryId);
        Client regiClient = new Client(registryUrl, "delimiter", registryId);
        // Both identifier arguments get the prefixed repository id, so the metadata describes the
        // service itself.
        DublinCore serviceMetadata = new DublinCore(conf.ownerID, conf.serviceDescription, prefix+"/"+conf.repoID, prefix+"/"+conf.repoID, "public", "text/plain","Repository");
        DigitalObject serverDigitalObject = utils.generateMetadataDo(serviceMetadata);
        DoMessage res = regiClient.doipClient.create(registryId,serverDigitalObject); // create service metadata in registry
        // A create that does not return Success falls back to update with the same object; a
        // failed update is only printed, and the repository still starts.
        if (res.parameters.response.equals(DoResponse.Success)) {
            System.out.println("create metadata res: " + utils.getSerializedDo(res.body));
        } else {
            System.out.println("fail to create metadata, try to update metadata");
            res = regiClient.doipClient.update(serverDigitalObject);
            if (res.parameters.response.equals(DoResponse.Success)) {
                System.out.println("update metadata res: " + utils.getSerializedDo(res.body));
            } else {
                System.out.println("fail to update metadata");
            }
        }

        // ServiceInfo takes the id with the prefix, while the handle above was applied under
        // conf.repoID as read; any storage value other than rocksdb exits with status 1.
        if (conf.storage.equals("rocksdb")) {
            new Repository(new ServiceInfo(prefix+"/"+conf.repoID, conf.ownerID, conf.type, conf.listeners), new RepositoryRocksDBStore());
        } else {
            System.out.println("unsupported database, exit!");
            System.exit(1);
        }
    }
}
