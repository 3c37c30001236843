/*
 * The two TCP framings; the name is the text kept in ListenerInfo.messageFormat and compared by
 * the client.
 */
package syrorio.doip.codec.bean;

public enum DoipMessageFormat {
    PACKET("packet"),
    DELIMITER("delimiter");

    private final String name;

    DoipMessageFormat(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
