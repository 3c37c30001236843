/*
 * Builds network listeners for a DOIP server from listener descriptions, and lets subclasses bind
 * ports on one shared Netty event loop group. CreateDoipListener reads the scheme and port of the
 * listener URL and picks a concrete subclass; it returns null for anything it cannot map. The
 * handler must be attached with setServerHandler before start binds, because bindTCP adds that
 * same handler instance to the pipeline of every accepted connection.
 */
package syrorio.doip.server.Repositories;

import syrorio.doip.codec.bean.DoipMessageFormat;
import syrorio.doip.codec.bean.ListenerInfo;
import syrorio.doip.server.DoServerHandler;

import com.google.gson.Gson;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.URI;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

public abstract class DoipListener {
    static Logger logger = Logger.getLogger(DoipListener.class);
    DoServerHandler handler;

    public static DoipListener CreateDoipListener(ListenerInfo listenerInfo) {
        URI uri;
        try {
            uri = new URI(listenerInfo.url);
            logger.debug("[URI Parse]scheme:" + uri.getScheme() + "host: " + uri.getHost() + "  port: " + uri.getPort());
            // A URL with no scheme makes this switch throw a NullPointerException. The catch below
            // turns that into a null result, as it does for a malformed URL.
            switch (uri.getScheme()) {
                case "tcp":
                case "TCP":
                    // Only the TCP schemes look at messageFormat; UDP and TLS listeners are built
                    // from the port alone.
                    if (listenerInfo.messageFormat.equals(DoipMessageFormat.PACKET.getName())) {
                        return new TCPListener(uri.getPort());
                    } else if (listenerInfo.messageFormat.equals(DoipMessageFormat.DELIMITER.getName())) {
                        return new TCPV2Listener(uri.getPort());
                    } else {
                        logger.warn("Unsupported message format: " + new Gson().toJson(listenerInfo));
                        return null;
                    }
                case "udp":
                case "UDP":
                    return new UDPListener(uri.getPort());
                case "tls":
                case "TLS":
                    return new TLSV2Listener(uri.getPort());
                default:
                    break;
            }
            logger.error("[Create repository error] Unsupported Listener: " + new Gson().toJson(listenerInfo));
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public DoipListener setServerHandler(DoServerHandler handler) {
        this.handler = handler;
        return this;
    }

    public abstract void start();

    /**
     * Static, so every listener in the process shares these event loop threads.
     */
    static final EventLoopGroup group = new NioEventLoopGroup();

    // binds a TCP port whose connections get the codecs that init adds, then the handler
    void bindTCP(int port, Consumer<ChannelPipeline> init) {
        // The bind is awaited with syncUninterruptibly, so this returns only once the port is
        // open, and a failed bind reaches the caller as an exception.
        new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Codecs go in first so that the handler, added last, receives decoded
                        // messages.
                        init.accept(ch.pipeline());
                        ch.pipeline().addLast(handler);
                    }
                }).bind(port).syncUninterruptibly();
        logger.info("listening on tcp port " + port);
    }
}
