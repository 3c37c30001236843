/*
 * Delimiter-format listener whose pipeline the TLS listener and the client also use.
 */
package syrorio.doip.server.Repositories;

import syrorio.doip.codec.DoMessageCodec;
import syrorio.doip.codec.EnvelopeTCPCodec;
import syrorio.doip.codec.IRPUtils.GlobalConfigUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.base64.Base64Decoder;
import io.netty.handler.codec.base64.Base64Encoder;

import java.util.List;

// delimiter format: each envelope Base64-encoded on one line
public class TCPV2Listener extends DoipListener {
    int port;

    public TCPV2Listener(int port) {
        this.port = port;
    }

    public static void initPipeline(ChannelPipeline pipeline) {
        // Inbound: split at line ends, Base64-decode, then envelope and message decoding. Outbound
        // runs the other way: message and envelope encoding, Base64 without inner line breaks,
        // then a newline. tcpFrameLength bounds the Base64 line, so an envelope may be about three
        // quarters of it.
        pipeline.addLast(new LineBasedFrameDecoder(GlobalConfigUtils.tcpFrameLength), new Base64Decoder(),
                new MessageToMessageEncoder<ByteBuf>() {
                    @Override
                    protected void encode(ChannelHandlerContext ctx, ByteBuf line, List<Object> out) {
                        // retain because the encoder releases its input after encode while the
                        // wrapped buffer still points to it.
                        out.add(Unpooled.wrappedBuffer(line.retain(), Unpooled.wrappedBuffer(new byte[]{'\n'})));
                    }
                },
                new Base64Encoder(false), new EnvelopeTCPCodec(), new DoMessageCodec());
    }

    @Override
    public void start() {
        bindTCP(port, TCPV2Listener::initPipeline);
    }
}
