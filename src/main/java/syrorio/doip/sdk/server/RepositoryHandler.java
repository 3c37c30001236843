package syrorio.doip.sdk.server;

import syrorio.doip.codec.bean.DOIPServiceInfo;
import syrorio.doip.server.Storage;
import syrorio.doip.server.example.StaticDataHandler;

import io.netty.channel.ChannelHandler;

// the repository operations of StaticDataHandler, on the given storage
@ChannelHandler.Sharable
public class RepositoryHandler extends StaticDataHandler {
    public RepositoryHandler(DOIPServiceInfo serviceInfo, Storage storage) {
        super(serviceInfo, storage);
    }
}
