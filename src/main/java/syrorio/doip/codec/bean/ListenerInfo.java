/*
 * How one listener is reached: its url, protocol version and framing name.
 */
package syrorio.doip.codec.bean;

public class ListenerInfo {
    public String url;
    public String protocolVersion;
    public String messageFormat;

    public ListenerInfo(String url, String protocolVersion, DoipMessageFormat messageFormat) {
        this.url = url;
        this.protocolVersion = protocolVersion;
        // Stored as the name, so its JSON shows "packet" or "delimiter".
        this.messageFormat = messageFormat.getName();
    }
}
