/*
 * Builds and checks a signature segment over a digital-object payload. The payload is hashed with
 * SHA-256 when the algorithm names it, and its raw bytes are used otherwise; those bytes become a
 * JWS payload. The signing constructor feeds createSegment, and the parsing constructor recomputes
 * the hash, loads the JWS and resolves the signer's key for verifySegment. Only @Expose fields go
 * into the JSON, so signaturesObj stays local.
 */
package syrorio.doip.codec.cert.Signature;

import syrorio.doip.codec.IRPUtils.GlobalConfigUtils;
import syrorio.doip.codec.cert.CertUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Base64;

public class DOSignature {
    @Expose
    BytesAlg bytesAlg;
    @Expose
    String signatures;

    public JWS signaturesObj;

    public static class BytesAlg {
        @Expose
        String hashAlg;
    }


    public DOSignature(String doBytesAlgo, String payload, String entityIdJWS, PrivateKey privateKeyJWS, String sigAlgoJWS) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        bytesAlg = new BytesAlg();
        bytesAlg.hashAlg = doBytesAlgo;
        //Get DO Hash
        byte[] payloadMD = payload.getBytes();
        if (doBytesAlgo.equals("SHA-256")) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(payload.getBytes());
            payloadMD = md.digest();
            System.out.println("MD in hex:" + encodeHexString(payloadMD));
        }
        // The JWS signs the hash bytes, not the payload text, and base64url-encodes them as its
        // payload.
        signaturesObj = new JWS(entityIdJWS, payloadMD, sigAlgoJWS, privateKeyJWS);
    }

    /**
     * Parse DOSignature for validate the signed DO
     *
     * @param payload       signed DO payload
     * @param doSigSegment  DOSignature segment
     * @throws Exception
     */
    public DOSignature(String payload, String doSigSegment) throws Exception {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        DOSignature tmp = gson.fromJson(doSigSegment, DOSignature.class);

        byte[] payloadMD = payload.getBytes();
        // The segment must carry bytesAlg.hashAlg; without bytesAlg this line throws.
        if (tmp.bytesAlg.hashAlg.equals("SHA-256")) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(payload.getBytes());
            payloadMD = md.digest();
            System.out.println("MD in hex:" + encodeHexString(payloadMD));
        }
        if (tmp.signatures != null) {
            signaturesObj = JWS.load(tmp.signatures);
            // Overwrites the payload carried in the received JWS with the locally computed digest,
            // so validation passes only if the signature covers this payload's hash.
            signaturesObj.setPayload(Base64.getUrlEncoder().withoutPadding().encodeToString(payloadMD));
            // The key is resolved from the kid of the first signature only, and is decoded with
            // the globally configured key algorithm.
            String pkStr =  GlobalConfigUtils.resolvePubkey(signaturesObj.signatures[0].header.kid);
            PublicKey pk = CertUtils.decodePublicKey(pkStr, GlobalConfigUtils.keysAlg);
            signaturesObj.setPubKey(pk);
        }
    }

    public String byteToHex(final byte num) {
        char[] hexDigits = new char[2];
        // Masking with 0xF after the shift drops sign extension: byte 0xAB (-85) gives -85 >> 4 =
        // -6, and -6 & 0xF = 10, so 'a'; then 0xB gives 'b', which yields "ab".
        hexDigits[0] = Character.forDigit((num >> 4) & 0xF, 16);
        hexDigits[1] = Character.forDigit((num & 0xF), 16);
        return new String(hexDigits);
    }

    public String encodeHexString(byte[] byteArray) {
        StringBuffer hexStringBuffer = new StringBuffer();
        for (int i = 0; i < byteArray.length; i++) {
            hexStringBuffer.append(byteToHex(byteArray[i]));
        }
        return hexStringBuffer.toString();
    }

    public String createSegment() throws SignatureException, NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException {
        if (signaturesObj != null) {
            // If create returns null, signatures stays null and Gson leaves it out of the JSON.
            signatures = signaturesObj.create();
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            return gson.toJson(this);
        }
        return null;
    }

    public boolean verifySegment() throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        if (signaturesObj != null) {
            return signaturesObj.validate();
        }
        // This is also the result when the parsed segment had no signatures.
        return false;
    }

}
