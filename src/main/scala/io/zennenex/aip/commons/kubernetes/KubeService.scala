package io.zennenex.aip.commons.kubernetes

import io.fabric8.kubernetes.api.model.{IntOrString, Service}
import io.fabric8.kubernetes.client.KubernetesClient
import io.zennenex.aip.commons.basic.log.Logging
import io.zennenex.aip.commons.kubernetes.cluster.KubeCluster

import scala.collection.JavaConverters._

class KubeService(cluster: KubeCluster,
                  name: String,
                  labels: Map[String, String],
                  selector: Map[String, String],
                  val port: Int,
                  val targetPort: Int,
                  annotations: Map[String, String] = Map()) extends Logging {

  /**
   * Declared before `service` on purpose: vals initialise in order, so moving this below would
   * hand createService a null type.
   */
  private val serviceType = K8SServiceType.ClusterIP
  /**
   * Building a KubeService sends the create request; a client failure escapes the constructor and
   * no instance exists.
   */
  val service: Service = createService(cluster.getK8sClient)

  def serviceEndpoint: String = {
    s"${service.getSpec.getClusterIP}:$port"
  }

  /**
    * Brutally delete the service
    * This will just send the delete command and won't check the result
    */
  def terminate(): Unit = {
    cluster.getK8sClient.services().delete(service)
  }

  /**
    * Create a Service
    * We assume namespace is provided by the client
    *
    * @param client fabric8 client
    * @return create result
    */
  private def createService(client: KubernetesClient): Service = {
    logInfo(s"service name: $name, port: $targetPort")
    client.services().createNew()
      .withNewMetadata()
      .withName(name)
      .withLabels(labels.asJava)
      .withAnnotations(annotations.asJava)
      .endMetadata()
      .withNewSpec()
      .addToSelector(selector.asJava)
      .addNewPort()
      .withName(KubeConf.portName)
      .withPort(port)
      .withTargetPort(new IntOrString(targetPort))
      .withProtocol("TCP")
      .endPort()
      .withType(serviceType)
      .endSpec()
      .done()
  }
}

object K8SServiceType {
  val ClusterIP = "ClusterIP"
}
