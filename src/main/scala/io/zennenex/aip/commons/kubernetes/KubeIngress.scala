/*
 * Creates a Kubernetes Ingress through the fabric8 client's extensions API. It routes one host and
 * path to a Service with the same name as the Ingress, on the port named by KubeConf.portName, and
 * labels the Ingress with that name.
 */
package io.zennenex.aip.commons.kubernetes

import io.fabric8.kubernetes.api.model.IntOrString
import io.zennenex.aip.commons.basic.log.Logging
import io.zennenex.aip.commons.kubernetes.cluster.KubeCluster

import scala.collection.JavaConverters._

class KubeIngress(cluster: KubeCluster,
                  name: String,
                  host: String,
                  path: String) extends Logging {
  def createIngress(): Unit = {
    logInfo(s"Trying to create Ingress for $name")
    try {
      cluster
        .getK8sClient()
        .extensions()
        .ingresses()
        .createNew()
        .withNewMetadata()
        .withName(name)
        .withLabels(Map("aip.kube.app.name" -> name).asJava)
        .endMetadata()
        .withNewSpec()
        .addNewRule()
        .withHost(host)
        .withNewHttp()
        .addNewPath()
        .withPath(path)
        .withNewBackend()
        .withServiceName(name)
        .withServicePort(new IntOrString(KubeConf.portName))
        .endBackend()
        .endPath()
        .endHttp()
        .endRule()
        .endSpec()
        .done()
    } catch {
      // Any Throwable, fatal ones included, is logged with the Ingress name and then rethrown, so
      // the caller still gets the original exception.
      case e: Throwable =>
        logError(s"Failed to create Ingress for $name", e)
        throw e
    }
  }
}
