/*
 * The repository store's RocksDB storage, opened on the separate folder ./rocksdb_registry/.
 */
package syrorio.doip.sdk.server;

import org.rocksdb.RocksDBException;

public class RegistryRocksDBStore extends RepositoryRocksDBStore {
    public RegistryRocksDBStore() throws RocksDBException {
        super("./rocksdb_registry/");
    }
}
