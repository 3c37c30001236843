/*
 * Passes Storage's get, put and delete straight to one RocksDB database opened by the constructor.
 */
package syrorio.doip.sdk.server;

import syrorio.doip.server.Storage;

import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;

// Storage in a RocksDB folder
public class RepositoryRocksDBStore implements Storage {
    static {
        // Loads the native library once, before any instance can open a database.
        RocksDB.loadLibrary();
    }

    RocksDB db;

    public RepositoryRocksDBStore() throws RocksDBException {
        // Relative to the working directory; the database is created if missing.
        this("./rocksdb_repository/");
    }

    public RepositoryRocksDBStore(String path) throws RocksDBException {
        db = RocksDB.open(new Options().setCreateIfMissing(true), path);
    }

    @Override
    public byte[] get(byte[] key) throws RocksDBException {
        // RocksDB returns null for an absent key.
        return db.get(key);
    }

    @Override
    public void put(byte[] key, byte[] value) throws RocksDBException {
        db.put(key, value);
    }

    @Override
    public void delete(byte[] key) throws RocksDBException {
        db.delete(key);
    }
}
