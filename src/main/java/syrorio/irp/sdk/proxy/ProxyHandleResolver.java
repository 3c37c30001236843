/*
 * Resolver that finds service sites the usual way, then points the first server of the first site
 * at a fixed host, so every request goes to that address.
 */
package syrorio.irp.sdk.proxy;

import net.handle.hdllib.AbstractRequest;
import net.handle.hdllib.HandleException;
import net.handle.hdllib.HandleResolver;
import net.handle.hdllib.SiteInfo;

public class ProxyHandleResolver extends HandleResolver {

  public String host;

  public ProxyHandleResolver() {
  }

  public ProxyHandleResolver(String host) {
    this.host = host;
  }

  @Override
  public SiteInfo[] findLocalSites(AbstractRequest req) throws HandleException {

    HandleResolver resolver = new HandleResolver();
    SiteInfo[] siteInfos = resolver.findLocalSites(req);
    try {
      // If the host cannot be converted, the error is printed and the first site is returned with
      // its original address.
      siteInfos[0].servers[0].ipAddress = IPConvert.toByte(host);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Only the first site is kept, and any other sites are dropped.
    return new SiteInfo[] {siteInfos[0]};
  }
}
