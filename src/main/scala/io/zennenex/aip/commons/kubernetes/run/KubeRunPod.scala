/*
 * Creates one Kubernetes pod from a KubeConf and later deletes it by label. runInternal builds the
 * pod's metadata from conf and its spec from createPodSpec.
 */
package io.zennenex.aip.commons.kubernetes.run

import io.zennenex.aip.commons.kubernetes.KubeConf
import io.zennenex.aip.commons.kubernetes.cluster.KubeCluster
import io.zennenex.aip.commons.kubernetes.enum.K8sResourceType

import scala.collection.JavaConverters._

class KubeRunPod(val conf: KubeConf) extends KubeRun {
  override val runType: String = K8sResourceType.pod.name

  /**
   * The builder chain only sends the create request at done().
   */
  override def runInternal(cluster: KubeCluster): Unit = {
    // Clean finds this pod only if conf.getLabels maps aip.kube.app.name to conf.name.
    cluster.getK8sClient.pods().createNew()
      .withApiVersion("v1")
      .withNewMetadata()
      .withName(conf.name)
      .addToLabels(conf.getLabels.asJava)
      .addToAnnotations(conf.getAnnotations.asJava)
      .endMetadata()
      .withNewSpecLike(createPodSpec(conf))
      .endSpec()
      .done()
  }

  /**
   * Matches by label rather than by pod name, so any pod carrying the same aip.kube.app.name value
   * is also deleted.
   */
  override def clean(cluster: KubeCluster): Unit = {
    // Zero grace period stops the containers at once.
    cluster.getK8sClient.pods().withLabels(
      Map("aip.kube.app.name" -> conf.name).asJava
    ).withGracePeriod(0L).delete()
  }
}
