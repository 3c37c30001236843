/*
 * Keeps process-wide static settings for handle access: the local user identifier, the handle
 * service base URL, the local key pair and signing algorithm, and one shared HRRegister built from
 * them. The register copies these values when it is built. A change to the identifier, URL or keys
 * reaches it only when InitializeForTest or CustomizeHandleService rebuilds it. resolvePubkey uses
 * this state to find a signer's public key, either locally or through the shared register.
 */
package syrorio.doip.codec.IRPUtils;

import syrorio.doip.codec.cert.CertUtils;

import java.io.FileInputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;

public class GlobalConfigUtils {
    public static int defaultMsgMTU = 1300;
    public static int tcpFrameLength = 1073741824;
    public static String User_Handle = "86.5000.470/dou.TEST";
    public static String LHS_Address = System.getProperty("LHS_Address", "http://203.0.113.7:10001/");
    public static KeyStore keyStore;
    public static KeyPair localKeyPair;
    public static String signAlg;
    public static String keysAlg="RSA";
    public static String certPath = System.getProperty("certPath", "/Users/devuser/Documents/Work_Work/Java/SyroRioDOIP/tools/doip_service.keystore");
    public static String certPassword = "KEYSTORE_PASSWORD";

    /**
     * Built during class initialization, while localKeyPair is still null, so this register sends
     * requests unsigned until it is replaced.
     */
    public static HRRegister hrRegister = new HRRegister(GlobalConfigUtils.localKeyPair, GlobalConfigUtils.User_Handle, GlobalConfigUtils.LHS_Address);
    public static HRRegister getHrRegister(){
        return hrRegister;
    }
    public static void CustomizeHandleService(KeyPair kp, String userID, String LHS_Url){
        User_Handle = userID;
        LHS_Address = LHS_Url;
        localKeyPair = kp;
        hrRegister = new HRRegister(localKeyPair, User_Handle, LHS_Address);
    }

    public static void InitializeForTest() throws Exception {
        User_Handle = "86.5000.470/dou.TEST";
        LHS_Address = System.getProperty("LHS_Address", "http://203.0.113.7:10001/");
        // Keys must be loaded before the register is rebuilt below, or the register would capture
        // the old key pair.
        loadKeysFromJKS(System.getProperty("certPath", certPath), certPassword);
        hrRegister = new HRRegister(localKeyPair, User_Handle, LHS_Address);
    }

    /**
     * Expects a keystore entry under the alias myKey that holds both the certificate and the
     * private key. RSA keys get SHA256WithRSA as the signature algorithm, and any other key uses
     * its bare algorithm name.
     */
    public static void loadKeysFromJKS(String keyFile, String password) throws Exception {
        GlobalConfigUtils.keyStore = KeyStore.getInstance("JKS");
        GlobalConfigUtils.keyStore.load(new FileInputStream(keyFile), password.toCharArray());
        PublicKey pk = GlobalConfigUtils.keyStore.getCertificate("myKey").getPublicKey();
        PrivateKey sk = (PrivateKey) GlobalConfigUtils.keyStore.getKey("myKey", password.toCharArray());
        GlobalConfigUtils.localKeyPair = new KeyPair(pk, sk);
        if (sk.getAlgorithm().equals("RSA"))
            GlobalConfigUtils.signAlg = "SHA256WithRSA";
        else {
            GlobalConfigUtils.signAlg = sk.getAlgorithm();
        }
        GlobalConfigUtils.certPath = keyFile;
    }

    public static String resolvePubkey(String signer) {
        if (signer.equals(User_Handle)) return CertUtils.encodeKey(localKeyPair.getPublic());
        else if (getIdentifierType(signer).equals("dou")) {
            DoUserHandleRecord dou = hrRegister.resolveDou(signer);
            if(dou==null)return null;
            return dou.pubkey;
        } else if (getIdentifierType(signer).equals("do")) {
            DoHandleRecord digitalObject = hrRegister.resolveDo(signer);
            if(digitalObject==null)return null;
            return digitalObject.pubkey;
        } else return null;
    }

    /**
     * Takes the text between the first slash and the first dot after it, so "86.5000.470/dou.TEST"
     * gives "dou". An id with no slash, or with no dot in that segment, gives an empty string.
     */
    public static String getIdentifierType(String id) {
        String t = "";
        String[] test = id.split("/");
        if (test.length < 2 || test[1].indexOf(".") < 0) return t;
        t = test[1].substring(0, test[1].indexOf("."));
        return t;
    }

    public static void setLocalKeyPair(KeyPair kp) {
        localKeyPair = kp;
    }
}
