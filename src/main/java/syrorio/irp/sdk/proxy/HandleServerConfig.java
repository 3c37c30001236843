/*
 * Holds the server address, the admin handle and index, and the private-key file path, and turns
 * the last three into public-key authentication info for requests sent to that server.
 */
package syrorio.irp.sdk.proxy;

import java.io.File;
import java.security.PrivateKey;

import net.handle.hdllib.AuthenticationInfo;
import net.handle.hdllib.PublicKeyAuthenticationInfo;
import net.handle.hdllib.Util;

public class HandleServerConfig {

  private String ipAddress;
  private String adminHandleForLHS;
  private int adminHandleIndexForLHS;
  private String priKeyPath;

  public HandleServerConfig(String ipAddress, String adminHandleForLHS, int adminHandleIndexForLHS,
      String priKeyPath) {
    this.ipAddress = ipAddress;
    this.adminHandleForLHS = adminHandleForLHS;
    this.adminHandleIndexForLHS = adminHandleIndexForLHS;
    this.priKeyPath = priKeyPath;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public String getAdminHandleForLHS() {
    return adminHandleForLHS;
  }

  public int getAdminHandleIndexForLHS() {
    return adminHandleIndexForLHS;
  }

  public String getPriKeyPath() {
    return priKeyPath;
  }

  /**
   * The key file is read with no passphrase, and any exception while reading it or building the
   * info returns null, so callers get null authentication instead of an error.
   */
  public AuthenticationInfo generateAuthInoFromPriKey() {
    // User authentication
    try {
      PrivateKey privateKey = Util.getPrivateKeyFromFileWithPassphrase(new File(priKeyPath), null);
      return new PublicKeyAuthenticationInfo(Util.encodeString(adminHandleForLHS),
          adminHandleIndexForLHS, privateKey);
    } catch (Exception e) {
      return null;
    }
  }
}
