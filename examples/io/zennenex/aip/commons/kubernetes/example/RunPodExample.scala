package io.zennenex.aip.commons.kubernetes.example

import java.io.ByteArrayOutputStream

import io.zennenex.aip.commons.kubernetes.{K8sPod, KubeConf}
import io.zennenex.aip.commons.kubernetes.cluster.{ClusterConf, KubeCluster}

/**
 * A caller of the library: runs a Pod app, prints its log, an exec's output, its events and the
 * cluster's nodes, then deletes the app. Arguments: the API server's URL and a namespace.
 */
object RunPodExample {

  def main(args: Array[String]): Unit = {
    val Array(url, namespace) = args
    val cluster = KubeCluster(ClusterConf(url, namespace))
    val labels = Map(KubeConf.KubeAppName -> "hello")

    cluster.createKubeApp("echo hello from the pod; echo second line; echo third line", "busybox", "hello",
      None, "IfNotPresent", hostNetwork = false)(K8sPod).run(cluster)
    println("log:\n" + cluster.getLogwithLabels(labels))

    val stdout, stderr = new ByteArrayOutputStream()
    cluster.execCmd("echo exec says $((6 * 7))", labels, stdout, stderr, 10)
    println("exec: " + stdout.toString("UTF-8").trim)

    println("events:\n" + cluster.getAllEvents(labels).get.mkString("\n"))
    cluster.getClusterInfo().foreach { node =>
      println(s"node ${node.name}: ${node.status.status}, cpu ${node.resourceInfo("capacity.cpu")}, " +
        s"memory ${node.resourceInfo("capacity.memory")}, pods ${node.resourceInfo("allocated.pods")}")
    }

    cluster.deleteResourcesWithLabels(labels)
    cluster.disconnect()
  }
}
