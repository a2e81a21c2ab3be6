/*
 * One scrape endpoint of a ServiceMonitor spec, with the port kept as a string.
 */
package io.zennenex.aip.commons.kubernetes.crd.servicemonitor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.fabric8.kubernetes.api.model.KubernetesResource;

/**
 * Uses Jackson's plain bean deserializer, overriding any deserializer configured on a supertype.
 */
@JsonDeserialize(using = JsonDeserializer.None.class)
public class ServiceMonitorEndpoint implements KubernetesResource {
  @JsonProperty("port")
  private String port;

  public void setPort(String port) {
    this.port = port;
  }
}
