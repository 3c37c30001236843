/*
 * Implements IRPProxy over a local RocksDB database under ./rocksdb_irpmock/, storing each record
 * as HandleRecord JSON keyed by the handle's bytes. The single instance from getInstance opens the
 * database and writes a default service record. resolve, apply and addHandleRecord all read
 * through getHandleRecordBytes. apply only creates new keys, and addHandleRecord only extends
 * existing ones.
 */
package syrorio.doip.sdk.irp;

import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;

// IRP代理的模拟实现，handle数据存储在本地的rocksdb中
public class IRPProxyMock implements IRPProxy {

    // 设置rocksdb参数，用于本地的数据存储
    RocksDB db;
    /**
     * Field initializers run before the constructor body, so these options are ready when open is
     * called; a missing database is created.
     */
    Options rockopts = new Options().setCreateIfMissing(true);

    /**
     * Lazy singleton, made under the class lock, so the database is opened once.
     */
    private static IRPProxyMock instance = null;

    private IRPProxyMock() {
        try {
            db = RocksDB.open(rockopts, "./rocksdb_irpmock/");
        } catch (RocksDBException rocksDBException) {
            rocksDBException.printStackTrace();
            throw new IllegalStateException("cannot open ./rocksdb_irpmock/", rocksDBException);
        }
        // 写入默认的handle record
        String defaultHandle = "20.500.12750/Test.default";
        ServiceHandleRecord defaultHandleRecord = new ServiceHandleRecord(defaultHandle, "publicKey", "this is the default handle record", "tcp://203.0.113.10:1717", "2.0");
        try {
            // Overwrites any stored record for this handle each time the database is opened; a
            // failed write is only printed.
            db.put(defaultHandle.getBytes(), defaultHandleRecord.toHandleRecord().toString().getBytes());
        } catch (RocksDBException rocksDBException) {
            rocksDBException.printStackTrace();
        }
    }

    public static synchronized IRPProxyMock getInstance() {
        if (instance == null) {
            instance = new IRPProxyMock();
        }
        return instance;
    }

    // 解析，核心功能是直接从rocksdb的数据库里得到对应的handle信息

    @Override
    public HandleRecord resolve(String handle) {
        byte[] handleRecordBytes = getHandleRecordBytes(handle);
        if (handleRecordBytes != null)
            return HandleRecord.fromString(new String(handleRecordBytes));
        return null;
    }

    private byte[] getHandleRecordBytes(String handle) {
        // 从rocksdb读取数据
        try {
            return db.get(handle.getBytes());
        } catch (RocksDBException rocksDBException) {
            // A read failure is printed and reported as null, which callers treat the same as an
            // absent handle.
            rocksDBException.printStackTrace();
        }
        return null;
    }


    // 申请Handle

    @Override
    public synchronized boolean apply(String handle, HandleRecord handleRecord) {
        // Check and put run under the instance lock, so of two applies of one handle only one succeeds.
        byte[] handleRecordBytes = getHandleRecordBytes(handle);

        if (handleRecordBytes != null)
            return false;

        try {
            db.put(handle.getBytes(), handleRecord.toString().getBytes());
            return true;

        } catch (RocksDBException rocksDBException) {
            rocksDBException.printStackTrace();
        }
        return false;
    }


    // 添加Handle Record

    @Override
    public boolean addHandleRecord(String handle, HandleRecord handleRecord) {
        byte[] handleRecordBytes = getHandleRecordBytes(handle);

        // Unknown handles are refused; otherwise the new values are appended to the stored ones
        // and the whole record is written back.
        if (handleRecordBytes == null)
            return false;

        HandleRecord handleRecordOld = HandleRecord.fromString(new String(handleRecordBytes));
        handleRecordOld.addHandleRecord(handleRecord);
        try {
            db.put(handle.getBytes(), handleRecordOld.toString().getBytes());
            return true;

        } catch (RocksDBException rocksDBException) {
            rocksDBException.printStackTrace();
        }
        return false;
    }

}
