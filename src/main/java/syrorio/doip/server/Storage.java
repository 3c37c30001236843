/*
 * A byte-keyed store of byte values whose get, put and delete may throw.
 */
package syrorio.doip.server;

public interface Storage {
    byte[] get(byte[] key) throws Exception;

    void put(byte[] key, byte[] value) throws Exception;

    void delete(byte[] key) throws Exception;
}
