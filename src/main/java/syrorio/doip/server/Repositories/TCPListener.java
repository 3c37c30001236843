/*
 * Packet-format listener whose pipeline setup the client also reuses on plain tcp.
 */
package syrorio.doip.server.Repositories;

import syrorio.doip.codec.DoMessageCodec;
import syrorio.doip.codec.EnvelopeTCPCodec;
import syrorio.doip.codec.IRPUtils.GlobalConfigUtils;

import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

// packet format: envelopes framed by their msgLength field
public class TCPListener extends DoipListener {
    int port;

    public TCPListener(int port) {
        this.port = port;
    }

    public static void initPipeline(ChannelPipeline pipeline) {
        // The 4-byte length sits at offset 20 and nothing is stripped, so a length of 100 makes a
        // 124-byte frame with its header kept; frames longer than tcpFrameLength fail.
        pipeline.addLast(new LengthFieldBasedFrameDecoder(GlobalConfigUtils.tcpFrameLength, 20, 4),
                new EnvelopeTCPCodec(), new DoMessageCodec());
    }

    @Override
    public void start() {
        bindTCP(port, TCPListener::initPipeline);
    }
}
