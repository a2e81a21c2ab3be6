/*
 * Builds a ServiceMonitor custom resource in memory and then submits it through the cluster's
 * ServiceMonitor client. The resource carries the given name and labels, selects targets whose
 * labels match matchSelector, and declares a single endpoint on the port named by
 * KubeConf.portName.
 */
package io.zennenex.aip.commons.kubernetes

import java.util.ArrayList

import io.fabric8.kubernetes.api.model.{LabelSelector, ObjectMeta}
import io.zennenex.aip.commons.basic.log.Logging
import io.zennenex.aip.commons.kubernetes.cluster.KubeCluster
import io.zennenex.aip.commons.kubernetes.crd.servicemonitor.{ServiceMonitor, ServiceMonitorEndpoint, ServiceMonitorSpec}

import scala.collection.JavaConverters._

class KubeServiceMonitor(cluster: KubeCluster,
                         name: String,
                         labels: Map[String, String],
                         matchSelector: Map[String, String]) extends Logging {
  def createServiceMonitor(): ServiceMonitor = {
    logInfo(s"Trying to create ServiceMonitor-CR for $name")
    val serviceMonitor = new ServiceMonitor
    // The apiVersion is read from cluster.k8SVersion, not fixed here, so it matches what that
    // cluster object reports.
    serviceMonitor.setApiVersion(cluster.k8SVersion.coreosMonitor)
    serviceMonitor.setKind("ServiceMonitor")

    val metadata = new ObjectMeta()
    metadata.setName(name)
    metadata.setLabels(labels.asJava)
    serviceMonitor.setMetadata(metadata)

    val spec = new ServiceMonitorSpec()
    val selector = new LabelSelector()
    selector.setMatchLabels(matchSelector.asJava)
    val endpoint = new ServiceMonitorEndpoint()
    endpoint.setPort(KubeConf.portName)
    val endpoints = new ArrayList[ServiceMonitorEndpoint]()
    endpoints.add(endpoint)

    spec.setSelector(selector)
    spec.setEndpoints(endpoints)
    serviceMonitor.setSpec(spec)

    try {
      // Returns the resource as the client reports it after creation; any failure is logged with
      // the name and rethrown unchanged.
      cluster.serviceMonitorClient().create(serviceMonitor)
    } catch {
      case e: Throwable =>
        logError(s"Failed to create ServiceMonitor-CR for $name", e)
        throw e
    }
  }
}
