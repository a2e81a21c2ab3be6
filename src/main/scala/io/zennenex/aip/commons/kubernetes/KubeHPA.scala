/*
 * Creates a HorizontalPodAutoscaler through the cluster's fabric8 client. It scales the Deployment
 * that shares its name between the given replica bounds, aiming at the target CPU percentage. Any
 * failure is logged and rethrown.
 */
package io.zennenex.aip.commons.kubernetes

import io.fabric8.kubernetes.api.model.HorizontalPodAutoscaler
import io.zennenex.aip.commons.basic.log.Logging
import io.zennenex.aip.commons.kubernetes.cluster.KubeCluster

import scala.collection.JavaConverters._

class KubeHPA(cluster: KubeCluster,
              name: String,
              labels: Map[String, String],
              minReplicas: Int,
              maxReplicas: Int,
              cpuUtilizationPercentage: Int) extends Logging {

  /**
    * Create a HorizontalPodAutoscaler targeting the Deployment of the same name
    *
    * @return create result
    */
  def createHPA(): HorizontalPodAutoscaler = {
    logInfo(s"Trying to create HPA for $name")
    try {
      // The scale target is the Deployment with this same name, addressed under the cluster's apps
      // API version; done() sends the create request.
      cluster.getK8sClient.autoscaling().horizontalPodAutoscalers()
        .createNew()
        .withNewMetadata()
        .withName(name)
        .withLabels(labels.asJava)
        .endMetadata()
        .withNewSpec()
        .withNewScaleTargetRef()
        .withApiVersion(cluster.k8SVersion.apps)
        .withKind("Deployment")
        .withName(name)
        .endScaleTargetRef()
        .withMinReplicas(minReplicas)
        .withMaxReplicas(maxReplicas)
        .withTargetCPUUtilizationPercentage(cpuUtilizationPercentage)
        .endSpec()
        .done()
    } catch {
      // Catches every Throwable only to log it, then rethrows it unchanged so the caller still
      // sees the failure.
      case e: Throwable =>
        logError(s"Failed to create HPA for $name", e)
        throw e
    }
  }
}
