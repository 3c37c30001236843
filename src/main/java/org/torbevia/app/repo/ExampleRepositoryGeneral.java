/*
 * Starts a repository service without registering it anywhere else. It parses default_repo.conf,
 * publishes a service handle record carrying the local public key and the first listener's URL and
 * protocol version, and then starts the repository over RocksDB storage.
 */
package org.torbevia.app.repo;

import syrorio.doip.codec.IRPUtils.GlobalConfigUtils;
import syrorio.doip.codec.cert.Signature.JWK;
import syrorio.doip.sdk.irp.IRPProxyCNRI;
import syrorio.doip.sdk.irp.ServiceHandleRecord;
import syrorio.doip.sdk.server.Config;
import syrorio.doip.sdk.server.Repository;
import syrorio.doip.sdk.server.RepositoryRocksDBStore;
import syrorio.doip.sdk.server.ServiceInfo;

public class ExampleRepositoryGeneral {
    public static void main(String[] args) throws Exception {
        String confPath = "default_repo.conf";
        Config.LocalConfig conf = new Config(confPath).Parse();

        String jwkPublicKey = JWK.getJWKFormatPK( GlobalConfigUtils.localKeyPair.getPublic());
        ServiceHandleRecord serviceHandleRecord = new ServiceHandleRecord(conf.repoID, jwkPublicKey,conf.serviceDescription, conf.listeners.get(0).url, conf.listeners.get(0).protocolVersion);
        IRPProxyCNRI irpProxyCNRI = new IRPProxyCNRI();
        irpProxyCNRI.apply(conf.repoID, serviceHandleRecord.toHandleRecord());

        String prefix = "20.500.12750";
        // Only the value rocksdb is accepted; other values exit with status 1 after the handle
        // record was already applied, and a null storage value throws NullPointerException here.
        if (conf.storage.equals("rocksdb")) {
            new Repository(new ServiceInfo(prefix+"/"+conf.repoID, conf.ownerID, conf.type, conf.listeners), new RepositoryRocksDBStore());
        } else {
            System.out.println("unsupported database, exit!");
            System.exit(1);
        }

    }
}
