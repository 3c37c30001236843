package syrorio.irp.sdk.proxy;

import java.net.InetAddress;

public class IPConvert {
    // the 16-byte form of an address, an IPv4 address in the last four bytes
    public static byte[] toByte(String ip) throws Exception {
        byte[] address = InetAddress.getByName(ip).getAddress();
        byte[] ret = new byte[16];
        // The address is right-aligned: a 4-byte IPv4 address lands at offsets 12..15 after twelve
        // zero bytes, and a 16-byte IPv6 address fills all of it.
        System.arraycopy(address, 0, ret, 16 - address.length, address.length);
        return ret;
    }
}
