/*
 * A protocol message with header flags, parameters, body and an optional credential, which signs
 * or verifies itself over the bytes DoMessageEncoder writes for its header and body. signSelf and
 * verifySelf both encode through the same helper, so any header or body field changed between
 * signing and checking makes verification fail. Sender, MTU and the envelope request ID are
 * transient.
 */
package syrorio.doip.codec.message;

import syrorio.doip.codec.DoMessageEncoder;
import syrorio.doip.codec.IRPUtils.GlobalConfigUtils;
import syrorio.doip.codec.cert.CertUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.apache.log4j.Logger;

public class DoMessage {
  static Logger logger = Logger.getLogger(DoMessage.class);

  public boolean isRequest() {
    return IsRequest;
  }

  public InetSocketAddress getSender() {
    return sender;
  }

  public int getMTU() {
    return maxTransferUnit;
  }

  public boolean AuthQuery = false;
  public boolean NeedCredential = false;
  public boolean NeedEncryption = false;
  public boolean IsRequest; // "false" represents response

  public int flag;
  private transient int maxTransferUnit = GlobalConfigUtils.defaultMsgMTU;
  private transient InetSocketAddress sender;

  public int parameterLength;

  public int bodyLength;

  public int credentialLength;


  public Parameters parameters;

  public byte[] body;

  public DoCredential credential;

  public transient int envelopRequestID = 0;

  public long cacheValideTime;
  public long expiredTime;

  public String getSigner() {
    if(credential == null) return  null;
    return credential.signer;
  }
  public void setMTU(int mtu)
  {
    maxTransferUnit=mtu;
  }
  public boolean verifySelf() {
    // A message without a credential or signer counts as verified.
    if (credential == null || credential.signer == null)
      return true;
    String pubKey = GlobalConfigUtils.resolvePubkey(credential.signer);
    logger.debug("Pubkey:" + credential.signer + " -> " + pubKey);
    // An unresolvable signer fails here; any exception while decoding or verifying also ends in
    // false below.
    if (pubKey == null || pubKey.isEmpty()) {
      return false;
    }
    logger.debug("Signature is:" + credential.sign);

    try {
      PublicKey publicKey = CertUtils.decodePublicKey(pubKey, GlobalConfigUtils.keysAlg);
      ByteBuf msgBuf = getHeaderAndBodyByte();
      byte[] data = new byte[msgBuf.readableBytes()];
      msgBuf.readBytes(data);

      return CertUtils.verify(data, credential.sign, publicKey);

    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public DoMessage signSelf() {
    if (credential == null || credential.signer == null || credential.getPrivatekey() == null)
      return this;
    PrivateKey privateKey = credential.getPrivatekey();
    // The credential's algorithm is reset from the key, replacing the value given to its
    // constructor.
    credential.algorithm = privateKey.getAlgorithm();
    ByteBuf msgBuf = getHeaderAndBodyByte();
    byte[] arr = new byte[msgBuf.readableBytes()];
    msgBuf.readBytes(arr);
    try {
      // If signing throws, sign keeps its earlier value and the exception is only printed.
      credential.sign = new String(CertUtils.Sign(arr, privateKey));
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Set after signing, from the final signer and algorithm strings.
    credentialLength = credential.calculateLength();
    return this;

  }
  public void setSender(InetSocketAddress sender) {
    this.sender = sender;
  }

  private ByteBuf getHeaderAndBodyByte() {
    ByteBuf msgBuf = Unpooled.buffer();
    DoMessageEncoder.encodeHeader(this, msgBuf);
    DoMessageEncoder.encodeBody(this, msgBuf);
    return msgBuf;
  }
}
