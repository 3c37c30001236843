/*
 * Description of a DOIP service, turned into the service handle record published for it.
 */
package syrorio.doip.codec.bean;

import syrorio.doip.codec.IRPUtils.GlobalConfigUtils;
import syrorio.doip.codec.IRPUtils.ServiceHandleRecord;
import syrorio.doip.codec.cert.CertUtils;

import com.google.gson.Gson;

import java.util.List;

public class DOIPServiceInfo {
    public String id;
    public String owner;
    public String repoType;
    public List<ListenerInfo> listenerInfos;
    public String serviceName;
    public String serviceDescription;

    public DOIPServiceInfo(String id, String owner, String repoType, List<ListenerInfo> listenerInfos) {
        this.id = id;
        this.owner = owner;
        this.repoType = repoType;
        this.listenerInfos = listenerInfos;
    }

    /**
     * serviceName and serviceDescription stay null unless set after construction; listeners go in
     * as JSON array text, and the public key comes from GlobalConfigUtils.localKeyPair, which must
     * be loaded first.
     */
    public ServiceHandleRecord toServiceHandleRecord() {
        ServiceHandleRecord record = new ServiceHandleRecord();
        record.identifier = id;
        record.owner = owner;
        record.serviceName = serviceName;
        record.serviceDescription = serviceDescription;
        record.listeners = new Gson().toJson(listenerInfos);
        record.publicKey = CertUtils.encodeKey(GlobalConfigUtils.localKeyPair.getPublic());
        return record;
    }
}
