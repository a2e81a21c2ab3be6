/*
 * Custom resource edits for ServiceMonitor objects, following fabric8's doneable pattern, where
 * the supplied function applies the edited resource.
 */
package io.zennenex.aip.commons.kubernetes.crd.servicemonitor;

import io.fabric8.kubernetes.api.builder.Function;
import io.fabric8.kubernetes.client.CustomResourceDoneable;

public class DoneableServiceMonitor extends CustomResourceDoneable<ServiceMonitor> {
  public DoneableServiceMonitor(ServiceMonitor resource, Function function) {
    super(resource, function);
  }
}
