/*
 * Describes a digital object by its handle, type, owner and repository, and turns that into a
 * generic HandleRecord.
 */
package syrorio.doip.sdk.irp;

// DO的Handle Record结构
public class DoHandleRecord {
    String handle;
    String type;
    String owner;
    String repository;

    public DoHandleRecord(String handle, String type, String owner, String repository) {
        this.handle = handle;
        this.type = type;
        this.owner = owner;
        this.repository = repository;
    }

    /**
     * Builds a fresh record on each call with three values at indexes 1, 2 and 3, typed type,
     * owner and repository; a null field becomes a value with null data.
     */
    public HandleRecord toHandleRecord() {
        // DO相关的handle value的index
        String typeIndex = "1";
        String ownerIndex = "2";
        String repositoryIndex = "3";
        // 返回handleRecord对象，包括type、owner、repository信息
        HandleRecord handleRecord = new HandleRecord(handle);
        handleRecord.addHandleValue(new HandleValue(typeIndex, "type", type));
        handleRecord.addHandleValue(new HandleValue(ownerIndex, "owner", owner));
        handleRecord.addHandleValue(new HandleValue(repositoryIndex, "repository", repository));
        return handleRecord;
    }


}
