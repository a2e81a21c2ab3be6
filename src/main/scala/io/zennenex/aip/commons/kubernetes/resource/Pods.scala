/*
 * Reads and deletes pods through the cluster's Kubernetes client, which is fetched again on every
 * call. getLog narrows the log request before fetching it as one string.
 */
package io.zennenex.aip.commons.kubernetes.resource

import io.fabric8.kubernetes.api.model.Pod
import io.zennenex.aip.commons.kubernetes.cluster.KubeCluster

import java.time.Duration
import scala.collection.JavaConverters.{asScalaBufferConverter, mapAsJavaMapConverter}

class Pods(cluster: KubeCluster) extends Resources[Pod] {

  override def withName(name: String): Option[Pod] = {
    Option(cluster.getK8sClient().pods().withName(name).get())
  }

  override def withLabels(labels: Map[String, String]): Array[Pod] = {
    cluster.getK8sClient().pods().withLabels(labels.asJava).list().getItems.asScala.toArray
  }

  override def delete(item: Pod*): Unit = {
    cluster.getK8sClient().pods().delete(item: _*)
  }

  def getLog(name: String, since: Option[Duration], lines: Option[Int]): String = {
    val p = cluster.getK8sClient().pods().withName(name)
    // Only the options that are present are applied, and a missing option adds no limit.
    val r = (since, lines) match {
      // getSeconds drops the sub-second part, so a duration of 1500 ms asks for the last 1 second.
      case (Some(sec), Some(line)) => p.sinceSeconds(sec.getSeconds.toInt).tailingLines(line)
      case (Some(sec), None) => p.sinceSeconds(sec.getSeconds.toInt)
      case (None, Some(line)) => p.tailingLines(line)
      case _ => p
    }
    r.getLog
  }
}
