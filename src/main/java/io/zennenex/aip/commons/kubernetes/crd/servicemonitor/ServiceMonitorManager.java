/*
 * Builds a fabric8 client for ServiceMonitor custom resources by reading the CRD definition from
 * the cluster, then binding it to this package's model, list and doneable classes.
 */
package io.zennenex.aip.commons.kubernetes.crd.servicemonitor;

import io.fabric8.kubernetes.api.model.apiextensions.CustomResourceDefinition;
import io.fabric8.kubernetes.client.NamespacedKubernetesClient;
import io.fabric8.kubernetes.client.dsl.MixedOperation;
import io.fabric8.kubernetes.client.dsl.Resource;

public final class ServiceMonitorManager {

  public static MixedOperation<ServiceMonitor, ServiceMonitorList,
          DoneableServiceMonitor, Resource<ServiceMonitor, DoneableServiceMonitor>>
      getServiceMonitorClient(NamespacedKubernetesClient k8sClient) {
    // The CRD must already be installed, because its definition supplies the group, version and
    // kind for requests.
    CustomResourceDefinition serviceMonitorCrd = k8sClient
        .customResourceDefinitions().withName("servicemonitors.monitoring.coreos.com").get();
    // Passing the three classes lets the client deserialize and edit ServiceMonitor objects with
    // their types.
    return k8sClient.customResources(serviceMonitorCrd, ServiceMonitor.class,
        ServiceMonitorList.class, DoneableServiceMonitor.class);
  }

}
