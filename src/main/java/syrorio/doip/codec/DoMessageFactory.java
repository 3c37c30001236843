/*
 * Builds DoMessages. DoMessageBuilder wraps one message: createRequest or createResponse must be
 * called first, since every setter writes into the message they create, and create returns it.
 * Header setters change the Parameters object and then flush it, while body setters store bytes
 * and their length. Two static helpers build a fixed hello request from a string and a timeout
 * response.
 */
package syrorio.doip.codec;

import syrorio.doip.codec.IRPUtils.GlobalConfigUtils;
import syrorio.doip.codec.bean.DigitalObject;
import syrorio.doip.codec.bean.DoResponse;
import syrorio.doip.codec.bean.DoType;
import syrorio.doip.codec.message.DoCredential;
import syrorio.doip.codec.message.DoMessage;
import syrorio.doip.codec.message.Parameters;

import java.net.InetSocketAddress;
import java.security.PrivateKey;

public class DoMessageFactory {
    public static class DoMessageBuilder {
        /**
         * The message under construction; it is null until createRequest or createResponse runs.
         */
        DoMessage ret;

        public DoMessageBuilder createRequest() {
            ret = new DoRequestMessage();
            ret.IsRequest = true;
            // Default parameters with a placeholder identifier and an unknown operation, meant to
            // be replaced by setIdentifier and setOperation.
            ret.parameters = Parameters.fromJson("{\"identifier\":\"default/header\",\"operation\":\"0.DOIP/Op.Unknown\"}");
            return this;
        }

        /**
         * Reuses the request's Parameters object itself, so setting the response code also changes
         * the request's parameters. requestId, encryption and credential flags, and sender are
         * carried over, so the reply goes back under the same envelope id to the same peer.
         */
        public DoMessageBuilder createResponse(DoResponse responseCode, DoMessage reqMsg) {
            ret = new DoResponseMessage();
            ret.IsRequest = false;
            ret.parameters = reqMsg.parameters;
            ret.parameters.response = responseCode;
            ret.envelopRequestID = reqMsg.envelopRequestID;
            ret.NeedEncryption = reqMsg.NeedEncryption;
            ret.NeedCredential = reqMsg.NeedCredential;
            ret.setSender(reqMsg.getSender());
            return this;
        }

        /**
         * Replaces the whole Parameters object, discarding what createRequest or createResponse
         * put there.
         */
        public DoMessageBuilder setHeader(Parameters header) {
            ret.parameters = header;
            return this;
        }

        public DoMessageBuilder setOperationStr(String operation) {
            ret.parameters.operation = operation;
            ret.parameters.flush();
            return this;
        }

        public DoMessageBuilder addAttributes(String key, String value) {
            ret.parameters.addAttribute(key, value);
            return this;
        }


        public DoMessageBuilder setOperation(String op) {
            ret.parameters.operation = op;
            ret.parameters.flush();
            return this;
        }

        public DoMessageBuilder setIdentifier(String identifier) {
            ret.parameters.id = identifier;
            ret.parameters.flush();
            return this;
        }

        /**
         * Stores the default-charset bytes. The length set here is the character count, but
         * encodeHeader recomputes it from body.length before writing.
         */
        public DoMessageBuilder setBody(String body) {
            ret.body = body.getBytes();
            ret.bodyLength = body.length();
            return this;
        }

        public DoMessageBuilder setBody(byte[] body) {
            ret.body = body;
            ret.bodyLength = ret.body.length;
            return this;
        }

        public DoMessageBuilder setDoBody(DigitalObject body) {
            ret.body = body.toByteArray();
            ret.bodyLength = ret.body.length;
            return this;
        }

        public DoMessageBuilder setSender(InetSocketAddress inetSocketAddress) {
            ret.setSender(inetSocketAddress);
            return this;
        }

        public DoMessage create() {
            return ret;
        }

        /**
         * A null signer or key leaves the message unsigned. Otherwise a credential with version 0
         * and the configured algorithm is attached, holding the key.
         */
        public DoMessageBuilder setSigner(String signer, PrivateKey sk) {
            if (signer == null || sk == null)
                return this;
            ret.credential = new DoCredential(0, signer, GlobalConfigUtils.signAlg);
            ret.credential.setPrivatekey(sk);
            return this;
        }

        /**
         * Sets the envelope requestId that DoMessageEncoder reuses instead of drawing a random
         * one.
         */
        public DoMessageBuilder setEnvlopeID(int envlopeID) {
            ret.envelopRequestID = envlopeID;
            return this;
        }
    }

    /**
     * Ready-made request with the string as body, zero times and flags, and a fixed identifier
     * with the Hello operation.
     */
    public static DoMessage getStringRequest(String msg) {
        DoRequestMessage ret = new DoRequestMessage();
        ret.body = msg.getBytes();
        ret.bodyLength = ret.body.length;
        ret.expiredTime = 0;
        ret.cacheValideTime = 0;
        ret.flag = 0;
        ret.parameters = Parameters.fromJson("{\"identifier\":\"86.5000.470/ddd\",\"operation\":\"0.DOIP/Op.Hello\"}");
        return ret;
    }

    /**
     * Builds a response under the identifier "local", whose body is a Temp DigitalObject with
     * content "timeout" and whose response code is UnKnownError.
     */
    public static DoMessage timeOutResponse() {
        DoResponseMessage ret = new DoResponseMessage();
        DigitalObject dataobj = new DigitalObject("local", DoType.Temp);
        dataobj.addAttribute("content", "timeout");
        ret.body = dataobj.toByteArray();
        ret.bodyLength = ret.body.length;
        ret.expiredTime = 0;
        ret.cacheValideTime = 0;
        ret.flag = 0;
        ret.parameters = Parameters.fromJson("{\"identifier\":\"local\",\"operation\":\"0.DOIP/Op.Hello\"}");
        ret.parameters.response = DoResponse.UnKnownError;
        return ret;
    }

}
