/*
 * Starts a registry service from default_regi.conf. It first publishes a service handle record
 * carrying the local public key and the first listener's URL and protocol version. It then builds
 * an Elasticsearch indexer and starts the registry over RocksDB storage.
 */
package org.torbevia.app.regi;

import syrorio.doip.codec.IRPUtils.GlobalConfigUtils;
import syrorio.doip.codec.cert.Signature.JWK;
import syrorio.doip.sdk.irp.IRPProxyCNRI;
import syrorio.doip.sdk.irp.ServiceHandleRecord;
import syrorio.doip.sdk.server.Config;
import syrorio.doip.sdk.server.ElasticsearchIndexer;
import syrorio.doip.sdk.server.Registry;
import syrorio.doip.sdk.server.RegistryRocksDBStore;
import syrorio.doip.sdk.server.ServiceInfo;

public class ExampleRegistry {

    public static void main(String[] args) throws Exception {
        String confPath = "default_regi.conf";
        Config.LocalConfig conf = new Config(confPath).Parse();

        String prefix = "20.500.12750";
        // The index URL can be overridden with the elasticSearchUrl system property.
        String elasticSearchUrl = System.getProperty("elasticSearchUrl", "http://203.0.113.10:18010");
        String elasticSearchIndexName = "test";
        String jwkPublicKey = JWK.getJWKFormatPK( GlobalConfigUtils.localKeyPair.getPublic());
        // listeners.get(0) needs at least one listener in the config.
        ServiceHandleRecord serviceHandleRecord = new ServiceHandleRecord(conf.repoID, jwkPublicKey,conf.serviceDescription, conf.listeners.get(0).url, conf.listeners.get(0).protocolVersion);
        IRPProxyCNRI irpProxyCNRI = new IRPProxyCNRI();
        irpProxyCNRI.apply(conf.repoID, serviceHandleRecord.toHandleRecord());

        ElasticsearchIndexer elasticsearchIndexer = new ElasticsearchIndexer(elasticSearchIndexName, elasticSearchUrl);
        // Only the value rocksdb is accepted; anything else exits with status 1, after the handle
        // has already been applied.
        if (conf.storage.equals("rocksdb")) {
            new Registry(new ServiceInfo(prefix+"/"+conf.repoID, conf.ownerID, conf.type, conf.listeners), new RegistryRocksDBStore(), elasticsearchIndexer);
        } else {
            System.out.println("unsupported database, exit!");
            System.exit(1);
        }
    }
}
