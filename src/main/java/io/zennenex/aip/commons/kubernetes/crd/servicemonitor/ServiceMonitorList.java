/*
 * Typed list wrapper that fabric8 fills when listing ServiceMonitor resources.
 */
package io.zennenex.aip.commons.kubernetes.crd.servicemonitor;

import io.fabric8.kubernetes.client.CustomResourceList;

public class ServiceMonitorList extends CustomResourceList<ServiceMonitor> {}
