/*
 * Adapts the envelope coder to a stream channel. Outbound envelopes are written into a new direct
 * buffer by EnvelopeEncoder, and each inbound ByteBuf is handed to EnvelopeDecoder's decode, which
 * reads one envelope from its reader index.
 */
package syrorio.doip.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;

import java.util.List;

public class EnvelopeTCPCodec extends MessageToMessageCodec<ByteBuf, EnvelopeMessage> {
    @Override
    protected void encode(ChannelHandlerContext ctx, EnvelopeMessage msg, List<Object> out) {
        try {
            ByteBuf buff = Unpooled.directBuffer();
            encoder.encode(ctx, msg, buff);
            out.add(buff);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    EnvelopeDecoder decoder = new EnvelopeDecoder();
    EnvelopeEncoder encoder = new EnvelopeEncoder();

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) {
        decoder.decode(ctx, msg, out);
    }
}
