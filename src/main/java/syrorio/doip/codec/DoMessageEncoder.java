/*
 * Serializes a DoMessage into bytes and wraps them in one or more EnvelopeMessages.
 * encodeDOMessage writes header, parameters, body and credential in the order DoMessageDecoder
 * reads them. When the bytes exceed the message's MTU, they are cut into TC-flagged chunks that
 * share one requestId, and each chunk is recorded in EnvelopePool so a peer can ask for it again.
 * Otherwise a single unflagged envelope carries the whole buffer. A non-zero envelopRequestID on
 * the message is reused, so a response travels under its request's id.
 */
package syrorio.doip.codec;

import syrorio.doip.codec.message.DoCredential;
import syrorio.doip.codec.message.DoMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.io.IOException;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

public class DoMessageEncoder extends MessageToMessageEncoder<DoMessage> {

    /**
     * Seeded from the clock; it supplies requestIds for messages that carry none.
     */
    Random r = new Random(System.currentTimeMillis());


    private static Logger logger = Logger.getLogger(DoMessageDecoder.class);

    @Override
    protected void encode(ChannelHandlerContext ctx, DoMessage msg, List<Object> out) throws Exception {
        try {
            ByteBuf content = encodeDOMessage(msg);
            int mtu = msg.getMTU();
            if (content.readableBytes() > mtu) {
                // A random id is drawn first and replaced when the message already has one.
                int reqId = r.nextInt();
                if (msg.envelopRequestID != 0) // has env request ID;
                {
                    reqId = msg.envelopRequestID;
                }
                // Ceiling division: 2500 bytes with an MTU of 1000 gives 2499/1000+1 = 3 chunks,
                // of 1000, 1000 and 500 bytes.
                int total = (content.readableBytes() - 1) / mtu + 1;
                int i = 0;
                // Loops while the chunk start lies inside the buffer, which gives exactly total
                // iterations.
                for (i = 0; i * mtu < content.readableBytes(); ++i) {
                    EnvelopeMessage envelope = new EnvelopeMessage();
                    envelope.flag |= EnvelopeFlag.TC;
                    envelope.minVersion = 1;
                    envelope.majorVersion = 1;
                    envelope.requestId = reqId;
                    envelope.sequenceNumber = i;
                    envelope.totalNumber = total;
                    envelope.setSender(msg.getSender());
                    // Recorded under requestId and sequence number, so EnvelopePool.resend can
                    // replay this chunk.
                    EnvelopePool.record(envelope);

                    int len;
                    // Every chunk is MTU-sized except the last, which takes the remainder.
                    if ((i + 1) * mtu <= content.readableBytes())
                        len = mtu;
                    else {
                        len = content.readableBytes() - i * mtu;
                    }
                    envelope.msgLength = len;
                    // Slices share memory with the encoded buffer rather than copying it.
                    envelope.content = content.slice(i * mtu, len);
                    out.add(envelope);
                }
                assert (i == total);
            } else {
                // Single envelope: it has no TC flag and totalNumber keeps its default of zero, so
                // the decoder parses it directly.
                EnvelopeMessage envelope = new EnvelopeMessage();
                envelope.minVersion = 1;
                envelope.majorVersion = 1;
                envelope.requestId = r.nextInt();
                if (msg.envelopRequestID != 0) // has env request ID;
                {
                    envelope.requestId = msg.envelopRequestID;
                }
                envelope.sequenceNumber = 0;
                envelope.content = content;
                envelope.msgLength = envelope.content.readableBytes();
                envelope.setSender(msg.getSender());
                out.add(envelope);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes into a fresh unpooled heap buffer. encodeHeader must run first, because it sets the
     * lengths that encodeBody and encodeCredential test.
     */
    public static ByteBuf encodeDOMessage(DoMessage msg) throws IOException {
        ByteBuf out = Unpooled.buffer();
        encodeHeader(msg, out);
        encodeBody(msg, out);
        encodeCredential(msg, out);
        return out;
    }

    /**
     * Writes an int length prefix, then the bytes in the platform default charset, so lengths
     * count bytes, not characters.
     */
    private static void writeDataArray(ByteBuf out, String data) {
        byte[] bytes = data.getBytes();
        out.writeInt(bytes.length);
        out.writeBytes(bytes);
    }

    /**
     * Writes nothing unless a credential with signer and algorithm exists; otherwise it writes the
     * four fields in the layout decodeCredential reads.
     */
    public static void encodeCredential(DoMessage msg, ByteBuf out) {
        if (msg.credentialLength > 0 && msg.credential != null && msg.credential.signer != null && msg.credential.algorithm != null) {
            DoCredential credential = msg.credential;
            int totalLen = credential.calculateLength();
            logger.debug("[credential]:[totalLength] " + totalLen + " [VersionAndOption]" + credential.versionAndOption);
            assert msg.credentialLength == totalLen;
            out.writeInt(credential.versionAndOption);
            writeDataArray(out, credential.signer);
            writeDataArray(out, credential.algorithm);
            writeDataArray(out, credential.sign);
        }
    }

    public static void encodeBody(DoMessage msg, ByteBuf out) {
        if (msg.bodyLength > 0) {
            assert (msg.bodyLength == msg.body.length);
            out.writeBytes(msg.body);
        }
    }

    /**
     * Rebuilds flag from the booleans and clears any earlier value. The request bit comes from
     * isRequest(), so the DoRequestMessage or DoResponseMessage subclass decides it.
     */
    public static void encodeHeader(DoMessage msg, ByteBuf out) {
        msg.flag = 0;
        if (msg.AuthQuery) {
            msg.flag |= 0x80000000;
        }
        if (msg.NeedCredential) {
            msg.flag |= 0x40000000;
        }
        if (msg.NeedEncryption) {
            msg.flag |= 0x20000000;
        }
        if (msg.isRequest()) {
            msg.flag |= 0x10000000;
        }
        assert (msg.parameters.length() > 0);
        // All three lengths are recomputed from the actual fields, overriding values set
        // elsewhere, such as by the builder.
        msg.parameterLength = msg.parameters == null ? 0 : msg.parameters.length();
        msg.credentialLength = msg.credential == null ? 0 : msg.credential.calculateLength();
        msg.bodyLength = msg.body == null ? 0 : msg.body.length;

        // Fixed 32-byte header: flag, cacheValideTime, expiredTime and the three lengths, followed
        // by the parameter bytes.
        out.writeInt(msg.flag);
        out.writeLong(msg.cacheValideTime);
        out.writeLong(msg.expiredTime);
        out.writeInt(msg.parameterLength);
        out.writeInt(msg.bodyLength);
        out.writeInt(msg.credentialLength);
        out.writeBytes(msg.parameters.toByteArray());
    }
}
