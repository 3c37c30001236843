/*
 * Builds DOIP requests, stamps each with a process-wide increasing request id, signs it and writes
 * it on one lazily opened Netty channel shared by all calls of the client. The inbound handler
 * finds the waiting callback by the reply's envelope request id and removes it. Blocking methods
 * wrap send in a CompletableFuture and wait at most timeoutSeconds; async methods pass the
 * caller's callback on. The pipeline depends on scheme and format: udp uses the UDP envelope
 * codec, plain tcp in packet format uses length framing, and anything else uses line-based Base64
 * framing, behind TLS for tls.
 */
package syrorio.doip.client;

import syrorio.doip.codec.DoMessageCallback;
import syrorio.doip.codec.DoMessageCodec;
import syrorio.doip.codec.DoMessageFactory;
import syrorio.doip.codec.EnvelopeUDPCodec;
import syrorio.doip.codec.bean.DigitalObject;
import syrorio.doip.codec.bean.DoOp;
import syrorio.doip.codec.bean.DoipMessageFormat;
import syrorio.doip.codec.message.DoMessage;
import syrorio.doip.server.Repositories.TCPListener;
import syrorio.doip.server.Repositories.TCPV2Listener;

import com.google.gson.JsonObject;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;
import java.net.URI;
import java.security.PrivateKey;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * DOIP client of one listener (tcp, udp or tls url); replies are matched to requests by the
 * envelope request id.
 */
public class DoipClient {
    static Logger logger = Logger.getLogger(DoipClient.class);
    /**
     * Shared by every client in the process; daemon threads do not keep the JVM alive, and 0 asks
     * Netty for its default thread count.
     */
    static final EventLoopGroup group = new NioEventLoopGroup(0, new DefaultThreadFactory("doip-client", true));
    /**
     * Static so ids stay unique across all clients; the random start lies between 1 and
     * Integer.MAX_VALUE/2, leaving at least that many increments before overflow.
     */
    static final AtomicInteger nextRequestID = new AtomicInteger(new Random().nextInt(Integer.MAX_VALUE / 2) + 1);
    static final int timeoutSeconds = 20;

    /**
     * Filled on caller threads by send and emptied on the event loop, hence a concurrent map.
     */
    final Map<Integer, DoMessageCallback> callbacks = new ConcurrentHashMap<>();
    final String scheme;
    final String messageFormat;
    final InetSocketAddress address;
    Channel channel;
    String userID;
    PrivateKey privateKey;

    DoipClient(String scheme, String host, int port, String messageFormat) {
        this.scheme = scheme.toLowerCase();
        this.messageFormat = messageFormat;
        this.address = new InetSocketAddress(host, port);
    }

    public static DoipClient createByRepoUrlAndMsgFmt(String url, String messageFormat) {
        URI uri = URI.create(url);
        // A url without a port gives -1, which InetSocketAddress rejects with
        // IllegalArgumentException.
        return new DoipClient(uri.getScheme(), uri.getHost(), uri.getPort(), messageFormat);
    }

    public static DoipClient createUDPByIPAndPort(String ip, int port) {
        return new DoipClient("udp", ip, port, DoipMessageFormat.PACKET.getName());
    }

    // each request is then signed by userID with the key
    public DoipClient setAuthentication(String userID, PrivateKey privateKey) {
        this.userID = userID;
        this.privateKey = privateKey;
        return this;
    }

    /**
     * Synchronized so concurrent first sends open a single channel; once the channel has closed,
     * the next call builds a new one.
     */
    synchronized Channel getChannel() throws Exception {
        if (channel != null && channel.isActive())
            return channel;
        SimpleChannelInboundHandler<DoMessage> responseHandler = new SimpleChannelInboundHandler<DoMessage>() {
            @Override
            protected void channelRead0(ChannelHandlerContext ctx, DoMessage msg) {
                // remove makes each callback run at most once; a reply with an unknown or already
                // answered id is dropped.
                DoMessageCallback cb = callbacks.remove(msg.envelopRequestID);
                if (cb != null)
                    cb.onResult(msg);
            }
        };
        if (scheme.equals("udp")) {
            // UDP binds a random local port and does not connect.
            channel = new Bootstrap().group(group).channel(NioDatagramChannel.class)
                    .handler(new ChannelInitializer<Channel>() {
                        @Override
                        protected void initChannel(Channel ch) {
                            ch.pipeline().addLast(new EnvelopeUDPCodec(), new DoMessageCodec(), responseHandler);
                        }
                    }).bind(0).sync().channel();
            return channel;
        }
        SslContext ssl = scheme.equals("tls") ? SslContextBuilder.forClient()
                .trustManager(InsecureTrustManagerFactory.INSTANCE).build() : null;
        channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        // TLS goes first so the framing handlers see plain bytes; host and port
                        // name the peer to the TLS engine.
                        if (ssl != null)
                            ch.pipeline().addLast(ssl.newHandler(ch.alloc(), address.getHostString(), address.getPort()));
                        // Length framing only for plain tcp in packet format; tls always uses the
                        // line-based Base64 framing whatever messageFormat says.
                        if (ssl == null && messageFormat.equals(DoipMessageFormat.PACKET.getName()))
                            TCPListener.initPipeline(ch.pipeline());
                        else
                            TCPV2Listener.initPipeline(ch.pipeline());
                        // Added last so it receives decoded DoMessage objects.
                        ch.pipeline().addLast(responseHandler);
                    }
                }).connect(address).sync().channel();
        return channel;
    }

    DoMessageFactory.DoMessageBuilder request(String identifier, DoOp op) {
        return new DoMessageFactory.DoMessageBuilder().createRequest().setIdentifier(identifier)
                .setOperation(op.getName());
    }

    void send(DoMessageFactory.DoMessageBuilder builder, DoMessageCallback cb) {
        int requestID = nextRequestID.getAndIncrement();
        DoMessage msg = builder.setEnvlopeID(requestID).setSender(address).setSigner(userID, privateKey).create();
        msg.signSelf();
        // The callback is stored before the write so that a fast reply finds it.
        callbacks.put(requestID, cb);
        try {
            getChannel().writeAndFlush(msg);
        } catch (Exception e) {
            logger.error("cannot reach " + address + ": " + e);
            callbacks.remove(requestID);
            cb.onResult(DoMessageFactory.timeOutResponse());
        }
    }

    DoMessage sendAndWait(DoMessageFactory.DoMessageBuilder builder) {
        CompletableFuture<DoMessage> response = new CompletableFuture<>();
        send(builder, response::complete);
        try {
            // Waiting past timeoutSeconds, or being interrupted, yields the same timeout reply as
            // an unreachable server.
            return response.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            return DoMessageFactory.timeOutResponse();
        }
    }

    DoMessageFactory.DoMessageBuilder retrieveRequest(String doID, String element, String includeElementData) {
        DoMessageFactory.DoMessageBuilder builder = request(doID, DoOp.Retrieve);
        // Empty strings count as absent, so the attribute is left out.
        if (element != null && !element.isEmpty())
            builder.addAttributes("element", element);
        if (includeElementData != null && !includeElementData.isEmpty())
            builder.addAttributes("includeElementData", includeElementData);
        return builder;
    }

    DoMessageFactory.DoMessageBuilder searchRequest(String registryID, String query, int pageNum, int pageSize) {
        // Query and paging go both into attributes and into a JSON body, e.g. pageNum 0 and
        // pageSize 10 give {"query":"...","pageNum":0,"pageSize":10}.
        JsonObject body = new JsonObject();
        body.addProperty("query", query);
        body.addProperty("pageNum", pageNum);
        body.addProperty("pageSize", pageSize);
        return request(registryID, DoOp.Search).addAttributes("query", query)
                .addAttributes("pageNum", String.valueOf(pageNum))
                .addAttributes("pageSize", String.valueOf(pageSize)).setBody(body.toString());
    }

    public DoMessage hello(String repoID) {
        return sendAndWait(request(repoID, DoOp.Hello));
    }

    public DoMessage listOperations(String doID) {
        return sendAndWait(request(doID, DoOp.ListOps));
    }

    public DoMessage retrieve(String doID, String element, String includeElementData) {
        return sendAndWait(retrieveRequest(doID, element, includeElementData));
    }

    public DoMessage create(String repoID, DigitalObject digitalObject) {
        return sendAndWait(request(digitalObject.id, DoOp.Create).setDoBody(digitalObject));
    }

    public DoMessage delete(String doID) {
        return sendAndWait(request(doID, DoOp.Delete));
    }

    public DoMessage update(DigitalObject digitalObject) {
        return sendAndWait(request(digitalObject.id, DoOp.Update).setDoBody(digitalObject));
    }

    public DoMessage search(String registryID, String query, int pageNum, int pageSize) {
        return sendAndWait(searchRequest(registryID, query, pageNum, pageSize));
    }

    public DoMessage call(String doID, String input) {
        return sendAndWait(request(doID, DoOp.Call).setBody(input));
    }

    public void asyncHello(String repoID, DoMessageCallback cb) {
        send(request(repoID, DoOp.Hello), cb);
    }

    public void asyncListOperation(String doID, DoMessageCallback cb) {
        send(request(doID, DoOp.ListOps), cb);
    }

    public void asyncRetrieve(String doID, DoMessageCallback cb, String element, String includeElementData) {
        send(retrieveRequest(doID, element, includeElementData), cb);
    }

    public void asyncCreate(String repoID, DigitalObject digitalObject, DoMessageCallback cb) {
        send(request(digitalObject.id, DoOp.Create).setDoBody(digitalObject), cb);
    }

    public void asyncDelete(String doID, DoMessageCallback cb) {
        send(request(doID, DoOp.Delete), cb);
    }

    public void asyncUpdate(DigitalObject digitalObject, DoMessageCallback cb) {
        send(request(digitalObject.id, DoOp.Update).setDoBody(digitalObject), cb);
    }

    public void asyncSearch(String query, int pageNum, int pageSize, DoMessageCallback cb) {
        // No registry id is given here, so the request identifier is null.
        send(searchRequest(null, query, pageNum, pageSize), cb);
    }

    public void asyncCall(String doID, String input, DoMessageCallback cb) {
        send(request(doID, DoOp.Call).setBody(input), cb);
    }
}
