package io.zennenex.aip.commons.kubernetes

import java.util.concurrent.atomic.AtomicInteger

import io.zennenex.aip.commons.kubernetes.cluster.{ClusterConf, KubeCluster}
import io.zennenex.aip.commons.kubernetes.run.KubeRun
import io.zennenex.aip.commons.kubernetes.stub.KubeApiServerStub

/**
 * One stand-in for the whole test run, and a namespace of its own for each KubeCluster asked for.
 */
object TestCluster {
  lazy val url: String = new KubeApiServerStub().start(0)
  private val namespaces = new AtomicInteger()

  def apply(): KubeCluster = KubeCluster(ClusterConf(url, s"test-${namespaces.incrementAndGet}"))

  def labels(name: String): Map[String, String] = Map(KubeConf.KubeAppName -> name)

  def app(cluster: KubeCluster, name: String, resType: ResourceType = K8sPod, command: String = "echo hi"): KubeRun =
    cluster.createKubeApp(command, "busybox", name, None, "IfNotPresent", hostNetwork = false)(resType)

  /** An app whose nodeSelector fits no node, so its pod stays Pending. */
  def pendingApp(cluster: KubeCluster, name: String): KubeRun = {
    val run = app(cluster, name)
    run.conf.withNodeSelector("disk", "ssd")
    run
  }
}
