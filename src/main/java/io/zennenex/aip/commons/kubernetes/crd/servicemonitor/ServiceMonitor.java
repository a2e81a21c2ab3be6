/*
 * ServiceMonitor custom resource, carrying a ServiceMonitorSpec that Jackson writes under the JSON
 * key spec.
 */
package io.zennenex.aip.commons.kubernetes.crd.servicemonitor;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.fabric8.kubernetes.client.CustomResource;

public class ServiceMonitor extends CustomResource {
  @JsonProperty("spec")
  private ServiceMonitorSpec spec;

  public void setSpec(ServiceMonitorSpec spec) {
    this.spec = spec;
  }
}
