/*
 * Adapts the envelope coder to datagrams. Each outbound envelope becomes one DatagramPacket
 * addressed to the envelope's sender field, and each inbound packet is decoded as one envelope.
 * The packet's source address is stored on decoded envelopes, so replies built from them through
 * DoMessage's sender go back to that peer.
 */
package syrorio.doip.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToMessageCodec;

import java.util.List;

public class EnvelopeUDPCodec extends MessageToMessageCodec<DatagramPacket, EnvelopeMessage> {
    @Override
    protected void encode(ChannelHandlerContext ctx, EnvelopeMessage msg, List<Object> out) throws Exception {
        try {
            ByteBuf buff = Unpooled.directBuffer();
            encoder.encode(ctx, msg, buff);
            out.add(new DatagramPacket(buff, msg.getSender()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    EnvelopeDecoder decoder = new EnvelopeDecoder();
    EnvelopeEncoder encoder = new EnvelopeEncoder();

    @Override
    protected void decode(ChannelHandlerContext ctx, DatagramPacket msg, List<Object> out) throws Exception {
        decoder.decode(ctx, msg.content(), out);
        if (!out.isEmpty())
            for (Object obj : out) {
                if (obj instanceof EnvelopeMessage) {
                    EnvelopeMessage doMsg = (EnvelopeMessage) obj;
                    doMsg.setSender(msg.sender());
                }
            }
    }
}
