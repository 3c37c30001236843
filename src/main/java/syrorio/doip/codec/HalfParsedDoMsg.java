package syrorio.doip.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

// gathers the envelopes of a split message until all of them have come
public class HalfParsedDoMsg {
    /**
     * One slot per sequence number; a slot stays null until its envelope arrives.
     */
    final ByteBuf[] contents;
    int received = 0;

    public HalfParsedDoMsg(int totalNumber, ChannelHandlerContext ctx) {
        this.contents = new ByteBuf[totalNumber];
    }

    public void onEnvelope(EnvelopeMessage envelope) {
        // Out-of-range and repeated sequence numbers are dropped, so received counts distinct
        // envelopes and done() cannot fire early.
        if (envelope.sequenceNumber < 0 || envelope.sequenceNumber >= contents.length
                || contents[envelope.sequenceNumber] != null)
            return;
        contents[envelope.sequenceNumber] = envelope.content;
        received++;
    }

    public boolean done() {
        return received == contents.length;
    }

    // the content in sequence order
    public ByteBuf getByteBuf() {
        // Wraps the slots in index order without copying.
        return Unpooled.wrappedBuffer(contents);
    }
}
