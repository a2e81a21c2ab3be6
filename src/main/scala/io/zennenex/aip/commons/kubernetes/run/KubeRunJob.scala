/*
 * Runs a KubeConf once as a batch/v1 Job, with the pod spec from the inherited createPodSpec.
 * Cleanup deletes both the Job and its pods by the aip.kube.app.name label.
 */
package io.zennenex.aip.commons.kubernetes.run

import io.zennenex.aip.commons.kubernetes.KubeConf
import io.zennenex.aip.commons.kubernetes.cluster.KubeCluster
import io.zennenex.aip.commons.kubernetes.enum.K8sResourceType

import scala.collection.JavaConverters._

class KubeRunJob(val conf: KubeConf) extends KubeRun {
  override val runType: String = K8sResourceType.job.name

  /**
   * withBackoffLimit(0) stops the Job from retrying, so the first pod failure marks the whole Job
   * failed.
   */
  override def runInternal(cluster: KubeCluster): Unit = {
    cluster.getK8sClient.batch().jobs().createNew()
      .withApiVersion("batch/v1")
      .withNewMetadata()
      .withName(conf.name)
      .withLabels(conf.getLabels.asJava)
      .endMetadata()
      .withNewSpec()
      .withNewTemplate()
      .withNewMetadata()
      .withName(conf.name)
      .withAnnotations(conf.getAnnotations.asJava)
      .withLabels(conf.getLabels.asJava)
      .endMetadata()
      .withNewSpecLike(createPodSpec(conf))
      .endSpec()
      .endTemplate()
      .withBackoffLimit(0)
      .endSpec()
      .done()
  }

  override def clean(cluster: KubeCluster): Unit = {
    val client = cluster.getK8sClient
    client.batch().jobs().withLabels(
      Map("aip.kube.app.name" -> conf.name).asJava
    ).delete()
    // Pods carrying the same label are deleted in a separate call. Grace period 0 stops them at
    // once instead of after their termination period.
    client.pods().withLabels(
      Map("aip.kube.app.name" -> conf.name).asJava
    ).withGracePeriod(0L).delete()
  }

}
