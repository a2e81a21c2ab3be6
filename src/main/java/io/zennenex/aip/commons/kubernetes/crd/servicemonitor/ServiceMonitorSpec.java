/*
 * Spec of a ServiceMonitor: a label selector and a list of scrape endpoints, serialized by
 * Jackson.
 */
package io.zennenex.aip.commons.kubernetes.crd.servicemonitor;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.fabric8.kubernetes.api.model.KubernetesResource;
import io.fabric8.kubernetes.api.model.LabelSelector;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

@JsonDeserialize(using = JsonDeserializer.None.class)
public class ServiceMonitorSpec implements KubernetesResource {
  @JsonProperty("selector")
  private LabelSelector selector;

  @JsonProperty("endpoints")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @Valid
  private List<ServiceMonitorEndpoint> endpoints = new ArrayList<>();

  public void setSelector(LabelSelector selector) {
    this.selector = selector;
  }

  /**
   * Stores the caller's list reference, not a copy, so later changes to that list show up here.
   */
  public void setEndpoints(List<ServiceMonitorEndpoint> endpoints) {
    this.endpoints = endpoints;
  }
}
