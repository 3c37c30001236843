/*
 * Parses one envelope from a byte buffer. The 24-byte header holds major and minor version, flag,
 * a skipped reserved byte, a resend marker, requestId, sequence number, total count and content
 * length. A resend request is answered from EnvelopePool instead of being passed on; any other
 * envelope gets a copy of its content bytes and is emitted.
 */
package syrorio.doip.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.apache.log4j.Logger;

public class EnvelopeDecoder extends ByteToMessageDecoder {
    private static Logger logger = Logger.getLogger(EnvelopeDecoder.class);

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf buffIn, List<Object> out) {
        try {
            EnvelopeMessage msg = new EnvelopeMessage();
            msg.majorVersion = buffIn.readByte();
            msg.minVersion = buffIn.readByte();
            msg.flag = buffIn.readByte();
            // Reserved byte, which EnvelopeEncoder writes as zero.
            buffIn.readByte();
            int resend = buffIn.readInt();

            msg.requestId = buffIn.readInt();
            msg.sequenceNumber = buffIn.readInt();
            msg.totalNumber = buffIn.readInt();
            msg.msgLength = buffIn.readInt();

            // a resend marker asks for a recorded envelope to be sent again
            if (resend == 0x01224) {
                EnvelopePool.resend(ctx, msg);
            } else {
                // copy gives the envelope its own buffer, independent of the input.
                msg.content = buffIn.copy(buffIn.readerIndex(), msg.msgLength);
                out.add(msg);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


}
