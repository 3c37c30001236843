/*
 * Describes a user by handle and public key and turns that into a two-value HandleRecord.
 */
package syrorio.doip.sdk.irp;

// 用户的Handle Record结构
public class UserHandleRecord {
    String handle;
    String publicKey;
    String description;

    public UserHandleRecord(String handle, String publicKey) {
        this.handle = handle;
        this.publicKey = publicKey;
    }

    /**
     * description is never assigned in this class, so unless code in this package sets it, the
     * index-2 value carries null data.
     */
    public HandleRecord toHandleRecord() {
        String publicKeyIndex = "1";
        String descriptionIndex = "2";

        HandleRecord handleRecord = new HandleRecord(handle);
        handleRecord.addHandleValue(new HandleValue(publicKeyIndex, "HS_PUBKEY", publicKey));
        handleRecord.addHandleValue(new HandleValue(descriptionIndex, "description", description));
        return handleRecord;
    }

}
