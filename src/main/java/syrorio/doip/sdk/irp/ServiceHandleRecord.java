/*
 * Describes a DOIP service by handle, public key, description, URL and DOIP version. The URL is
 * split into host, scheme and port, and the result is emitted as a six-value HandleRecord.
 */
package syrorio.doip.sdk.irp;

import java.net.URI;

// DOIP服务的Handle Record结构
public class ServiceHandleRecord {
    String handle;
    String publicKey;
    String description;
    String ipAddress;
    String transportProtocol;
    String doipVersion;
    String port;

    public ServiceHandleRecord(String handle, String publicKey, String description, String url, String doipVersion) {
        // parse url 把url分别用送到对应的handle value
        URI uri = URI.create(url);
        this.handle = handle;
        this.publicKey = publicKey;
        // 从url取出ip
        this.ipAddress = uri.getHost();
        this.description = description;
        // 从url取出传输协议，例如tcp
        this.transportProtocol = uri.getScheme();
        this.doipVersion = doipVersion;
        // 从url取出端口号
        this.port = String.valueOf(uri.getPort());
    }

    /**
     * Indexes 1 to 6 hold the key, description, address, protocol, version and port, and the key
     * uses type HS_PUBKEY.
     */
    public HandleRecord toHandleRecord() {
        // DOIP相关的handle value的index
        String publicKeyIndex = "1";
        String descriptionIndex = "2";
        String ipAddressIndex = "3";
        String transportProtocolIndex = "4";
        String doipVersionIndex = "5";
        String portIndex = "6";

        HandleRecord handleRecord = new HandleRecord(handle);
        handleRecord.addHandleValue(new HandleValue(publicKeyIndex, "HS_PUBKEY", publicKey));
        handleRecord.addHandleValue(new HandleValue(descriptionIndex, "description", description));
        handleRecord.addHandleValue(new HandleValue(ipAddressIndex, "ipAddress", ipAddress));
        handleRecord.addHandleValue(new HandleValue(transportProtocolIndex, "transportProtocol", transportProtocol));
        handleRecord.addHandleValue(new HandleValue(doipVersionIndex, "doipVersion", doipVersion));
        handleRecord.addHandleValue(new HandleValue(portIndex, "port", port));

        return handleRecord;
    }
}
