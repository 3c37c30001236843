/*
 * Turns EnvelopeMessages into DoMessages. An envelope without the TC flag holds a whole message
 * and is parsed at once. TC envelopes are chunks that are collected per requestId in a
 * HalfParsedDoMsg until it reports done, and then the joined buffer is parsed. Parsing reads a
 * fixed 32-byte header (flag, two longs, three lengths), then the parameter JSON, the body and an
 * optional credential, in the order DoMessageEncoder writes them, and checks every length against
 * the readable bytes before allocating.
 */
package syrorio.doip.codec;

import syrorio.doip.codec.message.DoCredential;
import syrorio.doip.codec.message.DoMessage;
import syrorio.doip.codec.message.Parameters;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DoMessageDecoder extends MessageToMessageDecoder<EnvelopeMessage> {

    private static Logger logger = Logger.getLogger(DoMessageDecoder.class);

    /**
     * Reassembly state keyed by envelope requestId. After a message completes, its id stays mapped
     * to null, so later TC envelopes with that id are ignored.
     */
    Map<Integer, HalfParsedDoMsg> halfParsedMsgs = new HashMap<>();

    @Override
    protected void decode(ChannelHandlerContext ctx, EnvelopeMessage in, List<Object> out) {
        try {
            // Non-chunked path: the envelope content is released right after parsing, because the
            // DoMessage keeps its own byte arrays and strings.
            if ((in.flag & EnvelopeFlag.TC) == 0) {
                out.add(decodeMessage(in, in.content));
                in.content.release();
            } else {
                // The first chunk for an id creates the collector, sized by the total chunk count
                // that the envelope carries.
                if (!halfParsedMsgs.containsKey(in.requestId)) {
                    HalfParsedDoMsg halfParsedDoMsg = new HalfParsedDoMsg(in.totalNumber, ctx);
                    halfParsedMsgs.put(in.requestId, halfParsedDoMsg);
                    halfParsedDoMsg.onEnvelope(in);
                } else {
                    HalfParsedDoMsg halfParsedDoMsg = halfParsedMsgs.get(in.requestId);
                    if (halfParsedDoMsg != null) {
                        halfParsedDoMsg.onEnvelope(in);
                        if (halfParsedDoMsg.done()) {
                            logger.info("resend done;");
                            ByteBuf whole = halfParsedDoMsg.getByteBuf();
                            // The envelope argument only supplies requestId and sender; the bytes
                            // come from the joined buffer.
                            out.add(decodeMessage(in, whole));
                            whole.release();
                            halfParsedMsgs.remove(in.requestId);    //clean the entry
                            halfParsedMsgs.put(in.requestId, null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parse failure is printed, and nothing is emitted for this envelope.
            e.printStackTrace();
        }
    }

    public static DoMessage decodeMessage(EnvelopeMessage in, ByteBuf content) throws Exception {
        DoMessage msg = new DoMessage();
        msg.envelopRequestID = in.requestId;
        msg.setSender(in.getSender());
        decodeHeader(msg, content);
        decodeBody(msg, content);
        decodeCredential(msg, content);
        return msg;
    }

    /**
     * The top four bits of the flag word map to AuthQuery, NeedCredential, NeedEncryption and
     * IsRequest; for example, 0x50000000 sets only NeedCredential and IsRequest. Parameter bytes
     * are turned into a String with the platform default charset.
     */
    public static void decodeHeader(DoMessage msg, ByteBuf in) {
        msg.flag = in.readInt();
        if ((msg.flag & 0x80000000) == 0x80000000) {
            msg.AuthQuery = true;
        }
        if ((msg.flag & 0x40000000) == 0x40000000) {
            msg.NeedCredential = true;
        }
        if ((msg.flag & 0x20000000) == 0x20000000) {
            msg.NeedEncryption = true;
        }
        if ((msg.flag & 0x10000000) == 0x10000000) {
            msg.IsRequest = true;
        }
        msg.cacheValideTime = in.readLong();
        msg.expiredTime = in.readLong();
        msg.parameterLength = in.readInt();
        msg.bodyLength = in.readInt();
        msg.credentialLength = in.readInt();
        checkLength(in, msg.parameterLength);
        byte[] parameters = new byte[msg.parameterLength];
        in.readBytes(parameters);
        msg.parameters = Parameters.fromJson(new String(parameters));
    }

    /**
     * A body length of zero or less reads nothing and leaves msg.body as it was.
     */
    public static void decodeBody(DoMessage msg, ByteBuf in) throws IOException {
        if (msg.bodyLength > 0) {
            checkLength(in, msg.bodyLength);
            msg.body = new byte[msg.bodyLength];
            in.readBytes(msg.body);
        }
    }

    /**
     * Reads an int length prefix followed by that many bytes, matching writeDataArray in
     * DoMessageEncoder.
     */
    private static byte[] readDataArray(ByteBuf in) {
        int dataLen = in.readInt();
        assert dataLen > 0;
        checkLength(in, dataLen);
        byte[] data = new byte[dataLen];
        in.readBytes(data);
        return data;
    }

    /**
     * Rejects negative lengths and lengths beyond the remaining bytes before any allocation; for
     * example, a length of 50 with 40 bytes readable throws.
     */
    private static void checkLength(ByteBuf in, int length) {
        if (length < 0 || length > in.readableBytes()) {
            throw new IndexOutOfBoundsException("length " + length + " exceeds readable bytes " + in.readableBytes());
        }
    }

    /**
     * Credential layout is an int versionAndOption, then signer, algorithm and sign as
     * length-prefixed strings. Java evaluates constructor arguments left to right, so signer is
     * read before algorithm.
     */
    public static void decodeCredential(DoMessage msg, ByteBuf in) throws IOException {
        if (msg.credentialLength > 0) {
            DoCredential credential = new DoCredential(in.readInt(),
                    new String(readDataArray(in)),
                    new String(readDataArray(in)));
            credential.sign = new String(readDataArray(in));
            int totalLen = credential.calculateLength();
            // This consistency check runs only when assertions are enabled.
            assert msg.credentialLength == totalLen;
            msg.credential = credential;
        } else {
            msg.credential = null;
        }
    }
}
