/*
 * Wraps a DoipClient built from a repository URL and message format, together with the ID of the
 * DOIP service to address.
 */
package syrorio.doip.sdk.client;

import syrorio.doip.client.DoipClient;

// DOIP客户端
public class Client {
    /**
     * Final, so the connection target is fixed at construction and only serverId can change
     * afterwards.
     */
    public final DoipClient doipClient;
    public String serverId;

    public Client(String url, String messageFormat, String repoId) {
        doipClient = DoipClient.createByRepoUrlAndMsgFmt(url, messageFormat);
        serverId = repoId;
    }
    // 设置DOIP服务ID
    public void setServerId(String repoId) {
        serverId = repoId;
    }
}
