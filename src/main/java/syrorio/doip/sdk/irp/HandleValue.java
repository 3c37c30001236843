/*
 * One typed entry of a handle record; lookups match on type and read data.
 */
package syrorio.doip.sdk.irp;

public class HandleValue {
    public String index;
    public String type;
    public String data;

    public HandleValue(String index, String type, String data) {
        this.index = index;
        this.type = type;
        this.data = data;
    }
}
