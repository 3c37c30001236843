/*
 * Holds one envelope: the header fields that EnvelopeEncoder writes and EnvelopeDecoder reads, the
 * content bytes, and the peer address used to route replies. Content and sender are transient, and
 * sender is never written to the wire.
 */
package syrorio.doip.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.net.InetSocketAddress;

public class EnvelopeMessage {
    public byte flag;
    public byte majorVersion;
    public byte minVersion;
    public int requestId;
    public int sequenceNumber;
    public int totalNumber;
    public transient ByteBuf content;
    public transient InetSocketAddress sender;
    public int msgLength;
    public boolean resend = false;

    /**
     * Builds a header-only message asking the peer to send again the chunk with this requestId and
     * sequence number.
     */
    public static EnvelopeMessage createResendMessage(int reqId, int order) {
        EnvelopeMessage msg = new EnvelopeMessage();
        msg.requestId = reqId;
        msg.sequenceNumber = order;
        msg.resend = true;
        msg.msgLength = 0;
        return msg;
    }

    public void setSender(InetSocketAddress sender) {
        this.sender = sender;
    }

    public InetSocketAddress getSender() {
        return sender;
    }

    /**
     * Encodes the envelope with a null context into a scratch buffer and renders it as hex, eight
     * bytes per line; for example, a 30-byte envelope gives three full lines and one line of six
     * bytes.
     */
    public String toDisplayStr() {
        try {

            EnvelopeEncoder encoder = new EnvelopeEncoder();
            ByteBuf out = Unpooled.buffer();
            encoder.encode(null, this, out);
            // Encoding consumed the content, so its reader index is rewound to leave the envelope
            // sendable.
            content.readerIndex(0);
            StringBuilder sb = new StringBuilder();
            byte[] arr = new byte[out.readableBytes()];
            out.getBytes(0, arr, 0, out.readableBytes());
            sb.append("--------Length:" + out.readableBytes() + "--------" + "\n");
            int i = 0;
            for (; i < out.readableBytes(); ++i) {
                sb.append(String.format("%02x ", arr[i]));
                if (i % 8 == 7) {
                    sb.append("\n");
                }
            }
            if (i % 8 != 0)
                sb.append("\n");
            sb.append("--------Done--------");
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "--------Exception--------";
    }
}
