/*
 * Implements IRPProxy with no backing store: resolve always returns null, and both apply and
 * addHandleRecord always return false.
 */
package syrorio.doip.sdk.irp;

public class IRPProxyCNIC implements IRPProxy {

    @Override
    public HandleRecord resolve(String handle) {
        return null;
    }

    @Override
    public boolean apply(String handle, HandleRecord handleRecord) {
        return false;
    }

    @Override
    public boolean addHandleRecord(String handle, HandleRecord handleRecord) {
        return false;
    }

}
