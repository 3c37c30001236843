/*
 * Constructing a Registry launches the service: it converts ServiceInfo into DOIPServiceInfo,
 * attaches a RegistryHandler over the given storage and indexer, and starts a DoipServer.
 */
package syrorio.doip.sdk.server;

import syrorio.doip.codec.bean.DOIPServiceInfo;
import syrorio.doip.server.Repositories.DoipServer;
import syrorio.doip.server.Storage;

public class Registry {
    public Registry(ServiceInfo serviceInfo, Storage storage, Indexer indexer)
    {
        DOIPServiceInfo info=new DOIPServiceInfo(serviceInfo.id, serviceInfo.owner,
                serviceInfo.repoType, serviceInfo.listenerInfos);
        DoipServer server = new DoipServer(info);
        server.setServerHandler(new RegistryHandler(info,storage,indexer)).start();
    }
}
