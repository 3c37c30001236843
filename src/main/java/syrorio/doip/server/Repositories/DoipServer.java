/*
 * Starts a listener for each ListenerInfo of a service, all sharing one handler, which must be set
 * before start.
 */
package syrorio.doip.server.Repositories;

import syrorio.doip.codec.bean.DOIPServiceInfo;
import syrorio.doip.codec.bean.ListenerInfo;
import syrorio.doip.server.DoServerHandler;

// serves one DOIP service on each of its listeners
public class DoipServer {
    DOIPServiceInfo info;
    DoServerHandler handler;

    public DoipServer(DOIPServiceInfo info) {
        this.info = info;
    }

    public DoipServer setServerHandler(DoServerHandler handler) {
        this.handler = handler;
        return this;
    }

    public void start() {
        for (ListenerInfo listenerInfo : info.listenerInfos) {
            DoipListener listener = DoipListener.CreateDoipListener(listenerInfo);
            // A ListenerInfo that the factory turns into no listener is skipped.
            if (listener != null)
                listener.setServerHandler(handler).start();
        }
    }
}
