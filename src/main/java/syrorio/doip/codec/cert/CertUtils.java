/*
 * Turns keys into Base64 text and back, and signs and verifies bytes with SHA-256 under the key's
 * own algorithm, the signatures travelling as Base64 text.
 */
package syrorio.doip.codec.cert;

import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class CertUtils {

    public static String encodeKey(Key key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    public static PublicKey decodePublicKey(String key, String alg) throws Exception {
        // Expects the Base64 of an X.509 public key encoding, such as encodeKey of a PublicKey,
        // and an algorithm name like "RSA".
        return KeyFactory.getInstance(alg).generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
    }

    public static PrivateKey decodePrivateKey(String key, String alg) throws Exception {
        // Same, for a private key in PKCS#8 encoding.
        return KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
    }

    // the signature in Base64, so that callers can carry it as text
    public static byte[] Sign(byte[] data, PrivateKey key) throws Exception {
        Signature signature = Signature.getInstance(signatureAlg(key));
        signature.initSign(key);
        signature.update(data);
        return Base64.getEncoder().encode(signature.sign());
    }

    public static boolean verify(byte[] data, String sign, PublicKey key) throws Exception {
        Signature signature = Signature.getInstance(signatureAlg(key));
        signature.initVerify(key);
        signature.update(data);
        // sign must be the Base64 text that Sign returns; malformed Base64 throws
        // IllegalArgumentException.
        return signature.verify(Base64.getDecoder().decode(sign));
    }

    private static String signatureAlg(Key key) {
        // An RSA key gives "SHA256withRSA".
        return "SHA256with" + key.getAlgorithm();
    }
}
