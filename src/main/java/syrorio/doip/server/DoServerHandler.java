/*
 * Dispatches each decoded request by its operation string to a handler method found by reflection,
 * and offers reply helpers that build a response from the request. The operations map is filled
 * once in the constructor and only read afterwards, which suits one instance shared across
 * channels. The handle methods here are empty and carry no @Op, so a subclass must override them
 * and mark each with @Op for it to be served.
 */
package syrorio.doip.server;

import syrorio.doip.codec.DoMessageFactory;
import syrorio.doip.codec.bean.DOIPServiceInfo;
import syrorio.doip.codec.bean.DigitalObject;
import syrorio.doip.codec.bean.DoResponse;
import syrorio.doip.codec.bean.DoType;
import syrorio.doip.codec.message.DoMessage;

import com.google.gson.Gson;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

// answers each request with the method whose @Op names its operation
@ChannelHandler.Sharable
public class DoServerHandler extends SimpleChannelInboundHandler<DoMessage> {
    protected DOIPServiceInfo info;
    // the @Op methods of the handler class, by operation name
    final Map<String, Method> operations = new LinkedHashMap<>();

    public DoServerHandler(DOIPServiceInfo info) {
        this.info = info;
        // getMethods covers the public methods of the runtime class, inherited ones included; two
        // methods marked with the same operation leave only the one seen last, in an order the JDK
        // does not fix.
        for (Method m : getClass().getMethods()) {
            Op op = m.getAnnotation(Op.class);
            if (op != null)
                operations.put(op.op().getName(), m);
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DoMessage msg) throws Exception {
        // A request without an operation looks up null, finds nothing and gets the Invalid reply.
        Method m = operations.get(msg.parameters.operation);
        // The method must take (ChannelHandlerContext, DoMessage); its exceptions reach Netty
        // wrapped in InvocationTargetException.
        if (m != null)
            m.invoke(this, ctx, msg);
        else
            replyStringWithStatus(ctx, msg, "unsupported operation: " + msg.parameters.operation, DoResponse.Invalid);
    }

    public void handleHello(ChannelHandlerContext ctx, DoMessage msg) {
    }

    public void handleListOps(ChannelHandlerContext ctx, DoMessage msg) {
    }

    public void handleCreate(ChannelHandlerContext ctx, DoMessage msg) {
    }

    public void handleUpdate(ChannelHandlerContext ctx, DoMessage msg) {
    }

    public void handleDelete(ChannelHandlerContext ctx, DoMessage msg) {
    }

    public void handleRetrieve(ChannelHandlerContext ctx, DoMessage msg) {
    }

    public void handleSearch(ChannelHandlerContext ctx, DoMessage msg) {
    }

    protected void replyDOIPServiceInfo(ChannelHandlerContext ctx, DoMessage msg) {
        DigitalObject infoDO = new DigitalObject(info.id, DoType.Json);
        // Every service field goes into the attributes through Gson.
        infoDO.attributes = new Gson().toJsonTree(info).getAsJsonObject();
        replyDO(ctx, msg, infoDO);
    }

    protected void replyAllOperations(ChannelHandlerContext ctx, DoMessage msg) {
        // Replies with a JSON array of operation strings in discovery order, e.g.
        // ["0.DOIP/Op.Hello","0.DOIP/Op.Retrieve"].
        replyString(ctx, msg, new Gson().toJson(operations.keySet()));
    }

    protected void replyString(ChannelHandlerContext ctx, DoMessage msg, String str) {
        replyStringWithStatus(ctx, msg, str, DoResponse.Success);
    }

    protected void replyStringWithStatus(ChannelHandlerContext ctx, DoMessage msg, String str, DoResponse status) {
        ctx.writeAndFlush(new DoMessageFactory.DoMessageBuilder().createResponse(status, msg).setBody(str).create());
    }

    protected void replyDO(ChannelHandlerContext ctx, DoMessage msg, DigitalObject digitalObject) {
        ctx.writeAndFlush(new DoMessageFactory.DoMessageBuilder().createResponse(DoResponse.Success, msg)
                .setDoBody(digitalObject).create());
    }
}
