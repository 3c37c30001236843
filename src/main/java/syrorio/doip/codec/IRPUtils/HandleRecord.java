/*
 * Defines what HRRegister needs from a record: its request map, identifier and sub-path.
 */
package syrorio.doip.codec.IRPUtils;

import java.util.Map;

// handle record
public abstract class HandleRecord {
    public abstract Map<String, String> toRegisterMap();

    public abstract String getId();

    public abstract String getSubUrl();
}
