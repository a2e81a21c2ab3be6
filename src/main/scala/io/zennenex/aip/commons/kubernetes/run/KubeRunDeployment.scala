/*
 * Creates a Kubernetes Deployment from a KubeConf through the cluster's client and later deletes
 * it by label. The pod spec comes from the inherited createPodSpec.
 */
package io.zennenex.aip.commons.kubernetes.run

import io.zennenex.aip.commons.kubernetes.KubeConf
import io.zennenex.aip.commons.kubernetes.cluster.KubeCluster
import io.zennenex.aip.commons.kubernetes.enum.K8sResourceType

import scala.collection.JavaConverters._

class KubeRunDeployment(val conf: KubeConf) extends KubeRun {
  override val runType: String = K8sResourceType.deployment.name

  /**
   * Kubernetes rejects a Deployment whose pod template labels fail to match its selector. So
   * conf.getLabels must contain aip.kube.app.name set to conf.name. done() sends the create
   * request.
   */
  override def runInternal(cluster: KubeCluster): Unit = {
    cluster.getK8sClient.apps().deployments().createNew()
      .withApiVersion(cluster.k8SVersion.apps)
      .withNewMetadata()
      .withName(conf.name)
      .withLabels(conf.getLabels.asJava)
      .endMetadata()
      .withNewSpec()
      .withNewSelector()
      .addToMatchLabels("aip.kube.app.name", conf.name)
      .endSelector()
      .withReplicas(conf.getReplicas)
      .withNewTemplate()
      .withNewMetadata()
      .withAnnotations(conf.getAnnotations.asJava)
      .withLabels(conf.getLabels.asJava)
      .endMetadata()
      .withNewSpecLike(createPodSpec(conf))
      .endSpec()
      .endTemplate()
      .endSpec()
      .done()
  }

  /**
   * Deletes by the aip.kube.app.name label rather than by name, so it finds only Deployments whose
   * labels carry that key. Grace period 0 skips graceful shutdown.
   */
  override def clean(cluster: KubeCluster): Unit = {
    cluster.getK8sClient.apps().deployments().withLabels(
      Map("aip.kube.app.name" -> conf.name).asJava
    ).withGracePeriod(0L).delete()
  }
}
