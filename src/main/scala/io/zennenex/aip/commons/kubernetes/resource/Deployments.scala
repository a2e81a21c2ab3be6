/*
 * Reads, deletes and scales deployments through the cluster's Kubernetes client, which is fetched
 * again on every call. A name lookup that gets null back yields None.
 */
package io.zennenex.aip.commons.kubernetes.resource

import io.fabric8.kubernetes.api.model.apps
import io.zennenex.aip.commons.kubernetes.cluster.KubeCluster

import scala.collection.JavaConverters.asScalaBufferConverter
import scala.collection.JavaConverters.mapAsJavaMapConverter

class Deployments(cluster: KubeCluster) extends Resources[apps.Deployment] {
  override def withName(name: String): Option[apps.Deployment] = {
    Option(cluster.getK8sClient().apps().deployments().withName(name).get())
  }

  override def withLabels(labels: Map[String, String]): Array[apps.Deployment] = {
    cluster.getK8sClient().apps().deployments().withLabels(labels.asJava).list().getItems.asScala.toArray
  }

  override def delete(item: apps.Deployment*): Unit = {
    cluster.getK8sClient().apps().deployments().delete(item: _*)
  }

  /**
   * The second argument true is fabric8's wait flag, so this call may block until the scaling
   * completes.
   */
  def setReplicas(name: String, replicas: Int): Unit = {
    cluster.getK8sClient().apps().deployments().withName(name).scale(replicas, true)
  }
}
