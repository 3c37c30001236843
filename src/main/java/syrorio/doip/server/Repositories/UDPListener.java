/*
 * Serves DOIP over UDP on one datagram channel whose single pipeline decodes envelopes and
 * messages from every sender and passes them to the shared handler.
 */
package syrorio.doip.server.Repositories;

import syrorio.doip.codec.DoMessageCodec;
import syrorio.doip.codec.EnvelopeUDPCodec;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.nio.NioDatagramChannel;

public class UDPListener extends DoipListener {
    int port;

    public UDPListener(int port) {
        this.port = port;
    }

    @Override
    public void start() {
        // Shares the one handler instance, so it must be set before start; the call blocks until
        // bound and throws if the port cannot be bound.
        new Bootstrap().group(group).channel(NioDatagramChannel.class)
                .handler(new ChannelInitializer<DatagramChannel>() {
                    @Override
                    protected void initChannel(DatagramChannel ch) {
                        ch.pipeline().addLast(new EnvelopeUDPCodec(), new DoMessageCodec(), handler);
                    }
                }).bind(port).syncUninterruptibly();
        logger.info("listening on udp port " + port);
    }
}
