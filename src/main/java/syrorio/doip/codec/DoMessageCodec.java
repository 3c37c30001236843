/*
 * Pairs DoMessageDecoder and DoMessageEncoder in one duplex handler, so each instance gets its own
 * decoder and its own reassembly map.
 */
package syrorio.doip.codec;

import io.netty.channel.CombinedChannelDuplexHandler;

public class DoMessageCodec extends CombinedChannelDuplexHandler<DoMessageDecoder, DoMessageEncoder> {
    public DoMessageCodec() {
        init(new DoMessageDecoder(), new DoMessageEncoder());
    }
}
