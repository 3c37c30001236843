/*
 * Converts between JSON Web Key text and Java RSA keys. load parses the exposed fields with Gson,
 * and getPublicKey and getPrivateKey rebuild keys from the base64url members. getJWKFormatPK goes
 * the other way for a public key. Only kty "RSA" is handled; other types give null or an empty
 * string.
 */
package syrorio.doip.codec.cert.Signature;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

public class JWK {
    @Expose
    String kty; //Key Type
    //RSA specific parameters
    @Expose
    String n; //modulus
    @Expose
    String e; //exponent
    //Private RSA key specific parameters
    @Expose
    String d;
    @Expose
    String p;
    @Expose
    String q;
    @Expose
    String dp;
    @Expose
    String dq;
    @Expose
    String qi;
    //JWK specific parameters
    @Expose
    String use;
    @Expose
    String kid;

    public static JWK load(String rawKey) {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return  gson.fromJson(rawKey, JWK.class);
    }

    public PublicKey getPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        // kty must be present; a JWK parsed without it makes this comparison throw.
        if(kty.equals("RSA")) {
            // The members are base64url without padding, and the modulus is read with signum 1, so
            // a high first byte still gives a positive value.
            byte[] modulus = urlSafeDecode(n.getBytes());
            byte[] publicExponent = urlSafeDecode(e.getBytes());

            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(publicExponent));
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return  kf.generatePublic(keySpec);
        }

        return  null;
    }
    public PrivateKey getPrivateKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        if(kty.equals("RSA")) {
            byte[] modulus = urlSafeDecode(n.getBytes());
            // Only the modulus and d are used; p, q, dp, dq and qi are parsed but not read here.
            byte[] privateExponent = urlSafeDecode(d.getBytes());

            RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(new BigInteger(1,modulus), new BigInteger(1, privateExponent));
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return kf.generatePrivate(keySpec);
        }
        return  null;
    }

    public static String getJWKFormatPK(PublicKey pk) {
        String alg = pk.getAlgorithm();

        JWK tmpJWK = new JWK();
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        if(alg.equals("RSA")) {
            tmpJWK.kty = "RSA";
            // kid stays null, so Gson omits it and the output carries only kty, use, n and e.
            tmpJWK.use = "sig";
            RSAPublicKey rsaPublicKey = (RSAPublicKey) pk;

            tmpJWK.n = tmpJWK.urlSafeEncode(rsaPublicKey.getModulus().toByteArray());
            tmpJWK.e = tmpJWK.urlSafeEncode(rsaPublicKey.getPublicExponent().toByteArray());

            return gson.toJson(tmpJWK);
        }
        // A non-RSA key gives an empty string rather than null.
        return "";

    }
    private String urlSafeEncode(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private byte[] urlSafeDecode(byte[] data) {
        return Base64.getUrlDecoder().decode(data);
    }

    public String getKty() {
        return kty;
    }
}
