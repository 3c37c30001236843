/*
 * Creates and checks RS256 signatures in the JSON form of JSON Web Signature, where payload holds
 * base64url bytes and each Sig has a protected algorithm header, a kid and a signature. To sign,
 * use the constructor and then create, which signs protected + "." + payload and returns the
 * exposed fields as JSON. To check, use load, then setPubKey and possibly setPayload, then
 * validate. entityId, the keys and algorithm are not exposed.
 */
package syrorio.doip.codec.cert.Signature;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Base64;

public class JWS {
    @Expose
    public String payload;
    @Expose
    public Sig[] signatures;

    private String entityId;
    private PublicKey pubKey;
    private PrivateKey signingKey;
    private String algorithm;

    public static class Sig
    {
        @Expose
        @SerializedName("protected")
        public String Protected;
        @Expose
        public Header header;
        @Expose
        public String signature;

        public static class Header
        {
            @Expose
            public String kid;
        }
    }
    public static class Alg
    {
        @Expose
        String alg;
    }
    private String encoding = "UTF-8";

    public JWS(String entity, byte[] inputPayload, String alg, PrivateKey key) {
        entityId = entity;
        signingKey = key;
        algorithm = alg;
        payload = urlSafeEncode(inputPayload);
    }

    public static JWS load(String jws) {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        JWS parsedJWS = gson.fromJson(jws, JWS.class);

        // Only the first signature is read, so the JSON needs at least one; its protected value
        // decodes to text such as {"alg":"RS256"}.
        byte[] algByte = parsedJWS.urlSafeDecode(parsedJWS.signatures[0].Protected.getBytes());
        String alg = new String(algByte);
        Alg algo = gson.fromJson(alg, Alg.class);
        parsedJWS.algorithm = algo.alg;
        return parsedJWS;
    }

    public String getPayload() {
        return payload;
    }
    public void setEntity(String id) {
        this.entityId = id;
    }
    public void setKey(PrivateKey key) {
        this.signingKey = key;
    }
    public void setPubKey(PublicKey key) {
        this.pubKey = key;
    }
    public void setPayload(String input) {
        this.payload = input;
    }
    public void setAlgorithm(String alg) {
        this.algorithm = alg;
    }


    private String urlSafeEncode(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
    private byte[] urlSafeDecode(byte[] data) {
        return Base64.getUrlDecoder().decode(data);
    }



    public String create() throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Sig sig = new Sig();
        Sig.Header header = new Sig.Header();
        header.kid = entityId;
        sig.header = header;

        // The protected value is part of the signed input and is sent unchanged, so validate must
        // join exactly these characters to the payload.
        sig.Protected = urlSafeEncode(("{\"alg\":\"" + algorithm + "\"}").getBytes(encoding));
        if(algorithm.equals("RS256")) {
            //JWS generation and signing
            Signature signObj = Signature.getInstance("SHA256withRSA");
            signObj.initSign(signingKey);
            signObj.update((sig.Protected +"."+ payload).getBytes(encoding));
            sig.signature = urlSafeEncode(signObj.sign());
            // Replaces any earlier signatures, so a JWS signed here holds exactly one entry.
            signatures = new Sig[]{sig};

            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            return gson.toJson(this);
        }
        // Any other algorithm leaves signatures untouched and returns null.
        System.out.println("Unsupported signature algorithm: " + algorithm);
        return null;
    }

    public boolean validate() throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, UnsupportedEncodingException {
        if(algorithm.equals("RS256")) {
            Signature signObj = Signature.getInstance("SHA256withRSA");
            String signInput = signatures[0].Protected + "." + payload;
            byte[] signature = urlSafeDecode(signatures[0].signature.getBytes());
            // pubKey must be set with setPubKey first, because load does not fill it.
            signObj.initVerify(pubKey);
            signObj.update(signInput.getBytes());
            return signObj.verify(signature);
        }
        System.out.println("Unsupported signature algorithm: " + algorithm);
        return  false;
    }
}
