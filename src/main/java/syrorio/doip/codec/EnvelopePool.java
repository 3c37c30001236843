/*
 * Process-wide store of sent chunk envelopes keyed by "requestId_sequenceNumber" and shared by all
 * channels. DoMessageEncoder records each chunk, and EnvelopeDecoder calls resend when a peer asks
 * for one again.
 */
package syrorio.doip.codec;

import io.netty.channel.ChannelHandlerContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class EnvelopePool {
    static Map<String, EnvelopeMessage> hashMap = new HashMap<>();
    static Logger logger = Logger.getLogger(EnvelopePool.class);

    public static void resend(ChannelHandlerContext ctx, EnvelopeMessage msg) {
        EnvelopeMessage message = hashMap.get(msg.requestId + "_" + msg.sequenceNumber);
        // Rewinds the content that the earlier send consumed.
        message.content.readerIndex(0);
        ctx.channel().writeAndFlush(message);
    }

    public static void record(EnvelopeMessage envelope) {
        hashMap.put(envelope.requestId + "_" + envelope.sequenceNumber, envelope);
    }
}
