/*
 * Writes an EnvelopeMessage as the 24-byte header EnvelopeDecoder reads, followed by the content
 * bytes when msgLength is positive. Resend requests carry a fixed marker in place of the zero word
 * and have no content.
 */
package syrorio.doip.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import org.apache.log4j.Logger;

public class EnvelopeEncoder extends MessageToByteEncoder<EnvelopeMessage> {

    private static Logger logger = Logger.getLogger(EnvelopeEncoder.class);

    @Override
    protected void encode(ChannelHandlerContext ctx, EnvelopeMessage msg, ByteBuf out) throws Exception {
        try {
            out.writeByte(msg.majorVersion);
            out.writeByte(msg.minVersion);
            out.writeByte(msg.flag);
            out.writeByte(0);
            if (msg.resend) {
                out.writeInt(0x01224);
            } else
                out.writeInt(0);
            out.writeInt(msg.requestId);
            out.writeInt(msg.sequenceNumber);
            out.writeInt(msg.totalNumber);
            out.writeInt(msg.msgLength);
            if (msg.msgLength > 0) {
                assert msg.msgLength == msg.content.readableBytes();
                // This consumes the content's readable bytes, which is why EnvelopePool and
                // toDisplayStr reset its reader index before writing it again.
                out.writeBytes(msg.content);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
