/*
 * Holds a message credential's signer, algorithm, version/option value and signature text, along
 * with a private key kept only for signing.
 */
package syrorio.doip.codec.message;

import java.security.PrivateKey;

public class DoCredential {
  public int versionAndOption;

  public String signer;

  public String algorithm;

  public String sign;
  private PrivateKey privatekey;

  public DoCredential(int versionAndOption, String signer, String algorithm) {
    this.signer=signer;
    this.algorithm=algorithm;
    this.versionAndOption=versionAndOption;
    this.sign=null;
  }

  public int calculateLength(){
    // Signer "abc" with algorithm "RSA" gives 3 + 3 + 12 = 18.
    return signer.length() + algorithm.length() + 12;
  }

  public PrivateKey getPrivatekey() {
    return privatekey;
  }

  public void setPrivatekey(PrivateKey key) {
    this.privatekey = key;
  }
}
