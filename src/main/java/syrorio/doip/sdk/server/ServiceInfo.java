/*
 * Plain holder of a service's id, owner, repository type and listeners: DOIPServiceInfo's first
 * four fields, without name, description or record conversion.
 */
package syrorio.doip.sdk.server;

import syrorio.doip.codec.bean.ListenerInfo;

import java.util.List;

public class ServiceInfo {
    public String id;
    public String owner;
    public String repoType;
    public List<ListenerInfo> listenerInfos;

    public ServiceInfo(String id, String owner, String repoType, List<ListenerInfo> listenerInfos) {
        this.id = id;
        this.owner = owner;
        this.repoType = repoType;
        this.listenerInfos = listenerInfos;
    }
}
