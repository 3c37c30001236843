/*
 * Constructing a Repository launches the service: it converts ServiceInfo into DOIPServiceInfo,
 * attaches a RepositoryHandler over the given storage, and starts a DoipServer.
 */
package syrorio.doip.sdk.server;

import syrorio.doip.codec.bean.DOIPServiceInfo;
import syrorio.doip.server.Repositories.DoipServer;
import syrorio.doip.server.Storage;

public class Repository {
    public Repository(ServiceInfo serviceInfo, Storage storage)
    {
        DOIPServiceInfo info=new DOIPServiceInfo(serviceInfo.id, serviceInfo.owner,
                serviceInfo.repoType, serviceInfo.listenerInfos);
        DoipServer server = new DoipServer(info);
        server.setServerHandler(new RepositoryHandler(info,storage)).start();
    }
}
