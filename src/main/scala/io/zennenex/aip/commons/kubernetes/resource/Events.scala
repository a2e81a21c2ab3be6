/*
 * Reads and deletes events through the cluster's Kubernetes client, which is fetched again on
 * every call. Besides the shared name and label lookups, it can also filter by field selectors.
 */
package io.zennenex.aip.commons.kubernetes.resource

import io.fabric8.kubernetes.api.model.Event
import io.zennenex.aip.commons.kubernetes.cluster.KubeCluster

import scala.collection.JavaConverters.{asScalaBufferConverter, mapAsJavaMapConverter}

class Events(cluster: KubeCluster) extends Resources[Event] {

  override def withName(name: String): Option[Event] = {
    Option(cluster.getK8sClient().events().withName(name).get())
  }

  override def withLabels(labels: Map[String, String]): Array[Event] = {
    cluster.getK8sClient().events().withLabels(labels.asJava).list().getItems.asScala.toArray
  }

  override def delete(items: Event*): Unit = {
    cluster.getK8sClient().events().delete(items: _*)
  }

  /**
   * All entries are sent together as field selectors, so a listed event must match every one.
   */
  def withFields(fields: Map[String, String]): Array[Event] = {
    cluster.getK8sClient().events().withFields(fields.asJava).list().getItems.asScala.toArray
  }
}
