/*
 * Wraps a namespaced Kubernetes client for one ClusterConf and offers operations on apps, pods,
 * services, events, logs, exec, scaling and node resource reports. The client is fetched from
 * KubeClientPool on every use, and construction makes sure the client's namespace exists. The
 * companion object caches one KubeCluster per equal ClusterConf, so repeated apply calls share the
 * Pods, Events and Deployments helpers and the event watcher. Event callbacks need
 * startEventWatcher before registerToEventWatcher. getClusterInfo merges each node's capacity and
 * allocatable figures with totals summed over the running pods on that node.
 */
package io.zennenex.aip.commons.kubernetes.cluster

import com.google.common.cache.{CacheBuilder, CacheLoader}
import java.io.{ByteArrayOutputStream, File, FileOutputStream}
import java.net.URLEncoder
import java.util.concurrent.{CountDownLatch, TimeUnit}
import java.util.concurrent.atomic.AtomicReference

import scala.collection.JavaConverters._

import io.fabric8.kubernetes.api.model._
import io.fabric8.kubernetes.client.dsl.{ExecListener, LogWatch, NonNamespaceOperation, Resource}
import io.fabric8.kubernetes.client.NamespacedKubernetesClient
import okhttp3.Response

import io.zennenex.aip.commons.basic.config.{CpuStrValidator, K8sSpaceSizeStrValidator}
import io.zennenex.aip.commons.basic.log.Logging
import io.zennenex.aip.commons.kubernetes.{EventWatcher, K8sDeployment, K8sJob, K8sPod, KubeConf, NodeInfo, NodeNotReady, NodeReady, NodeStatus, NodeUnknown, ResourceType, V5, V9, Version}
import io.zennenex.aip.commons.kubernetes.constants.KubeAnnotationConstants
import io.zennenex.aip.commons.kubernetes.crd.servicemonitor.{DoneableServiceMonitor, ServiceMonitor, ServiceMonitorList}
import io.zennenex.aip.commons.kubernetes.crd.servicemonitor.ServiceMonitorManager.getServiceMonitorClient
import io.zennenex.aip.commons.kubernetes.enum.{ComputerResourceType, PodDnsPolicy, PodPhase, PodRestartPolicy}
import io.zennenex.aip.commons.kubernetes.resource.{Deployments, Events, Pods}
import io.zennenex.aip.commons.kubernetes.run.KubeRun
import io.zennenex.aip.commons.kubernetes.unit.ResourceUnitCalculator.getResource

class KubeCluster(conf: ClusterConf) extends Logging {

  /**
   * A def rather than a val, so each access asks the pool again; after disconnect invalidates the
   * pool entry, later calls still go through the pool.
   */
  private def client = KubeClientPool.getClient(conf)

  def getK8sClient(): NamespacedKubernetesClient = client
  /**
   * Stays null until startEventWatcher runs, so registerToEventWatcher depends on that call having
   * happened first.
   */
  private var eventWatcher: EventWatcher = _
  val pods = new Pods(this)
  val events = new Events(this)
  val deployments = new Deployments(this)
  // Runs during construction, so building an instance lists namespaces and may create one; any
  // failure here makes construction fail.
  getOrCreateNamespace(client)

  /**
   * Builds a KubeConf from the arguments, adds the CNI network annotation if one is given, and
   * hands it to the KubeRun factory for the requested resource type; any other resource type
   * throws.
   */
  def createKubeApp(command: String, image: String, name: String, cniNetwork: Option[String], imagePullPolicy: String, hostNetwork: Boolean, containerPort: Int = -1, restartPolicy: String = PodRestartPolicy.OnFailure.name,
                    privileged: Boolean = false, dnsPolicy: String = PodDnsPolicy.ClusterFirst.name)(resType: ResourceType): KubeRun = {
    val kubeConf = new KubeConf(command = command, image = image, name = name, containerPort = containerPort, restartPolicy = restartPolicy,
      imagePullPolicy = imagePullPolicy, hostNetwork = hostNetwork, privileged = privileged, dnsPolicy = dnsPolicy)
    // With None the map is empty and no annotation is added.
    val annotations: Map[String, String] = cniNetwork.map(value => Map(KubeAnnotationConstants.cniNetwork -> value)).getOrElse(Map())
    kubeConf.addAnnotations(annotations)
    resType match {
      case K8sDeployment => KubeRun.deployment(kubeConf)
      case K8sJob => KubeRun.job(kubeConf)
      case K8sPod => KubeRun.pod(kubeConf)
      case _ => throw new Exception(s"The k8s resource type ${resType} is not supported")
    }
  }

  /**
   * Deletes services, deployments, secrets, jobs, pods, ServiceMonitors and HPAs that match all
   * the labels, in that order. Deployments, jobs and pods get a zero grace period. An exception
   * from any step other than the ServiceMonitor one stops the steps after it.
   */
  def deleteResourcesWithLabels(labels: Map[String, String]): Unit = {
    client.services().withLabels(labels.asJava).delete()
    client.apps().deployments().withLabels(labels.asJava).withGracePeriod(0).delete()
    client.secrets().withLabels(labels.asJava).delete()
    client.batch.jobs().withLabels(labels.asJava).withGracePeriod(0).delete()
    client.pods().withLabels(labels.asJava).withGracePeriod(0).delete()
    try {
      // The ServiceMonitor resource only exists where that custom resource is installed, so any
      // Throwable here is logged and the HPA step still runs.
      serviceMonitorClient.withLabels(labels.asJava).delete()
    } catch {
      case _: Throwable => logInfo("Failed to delete ServiceMonitor but it's OK, " +
        "maybe you have no Prometheus-Operator installed.")
    }
    client.autoscaling.horizontalPodAutoscalers().withLabels(labels.asJava).delete()
  }

  /**
   * Runs cmd through bash -c in the first pod that matches the labels, writing into the caller's
   * streams. It throws if no pod matches, if the pod is not Running, or if the exec listener
   * reported a failure.
   */
  def execCmd(cmd: String, labels: Map[String, String], stdout: ByteArrayOutputStream, stderr: ByteArrayOutputStream, timeOut: Int): Unit = {
    val execLatch: CountDownLatch = new CountDownLatch(1)
    val execFailure = new AtomicReference[Throwable]()
    val pods = client.pods().withLabels(labels.asJava).list().getItems
    pods match {
      case value: java.util.List[Pod] if value.size() > 0 =>
        val name = value.asScala.head.getMetadata.getName
        // The pod name comes from the raw client list, but the phase comes from the Pods helper's
        // own lookup with the same labels.
        val phase = this.pods.withLabels(labels).head.getStatus.getPhase
        if (phase != PodPhase.Running.name) {
          throw new Exception("The container is not started yet, cannot exec cmd in container")
        }
        // Both the output and error streams go into stdout, while stderr receives only the exec
        // error channel.
        val execWatch = client.pods().withName(name)
          .writingOutput(stdout)
          .writingError(stdout)
          .writingErrorChannel(stderr)
          .usingListener(new ExecListener {
            override def onOpen(response: Response): Unit = {
              logInfo("exec cmd start!")
            }

            override def onFailure(throwable: Throwable, response: Response): Unit = {
              // Kept for the calling thread, which throws it once the latch is released.
              execFailure.set(throwable)
              execLatch.countDown()
            }

            override def onClose(i: Int, s: String): Unit = {
              execLatch.countDown()
            }
          })
          .exec("bash", "-c", URLEncoder.encode(cmd, "UTF-8"))
        try {
          // The latch is released by onClose or onFailure. If neither fires within timeOut
          // seconds, await returns false, the exec is closed and the method returns normally,
          // leaving only the output captured so far.
          execLatch.await(timeOut, TimeUnit.SECONDS)
        } catch {
          case e: InterruptedException =>
            throw new RuntimeException("Thread down.(should never happen)")
        } finally {
          execWatch.close()
        }
        if (execFailure.get != null) {
          throw new Exception("The container exec cmd error", execFailure.get)
        }
      // An empty pod list gets the same not-started exception as a pod that is not Running.
      case _ =>
        throw new Exception("The container is not started yet, cannot exec cmd in container")
    }
  }

  def deleteHPA(name: String): Unit = {
    client.autoscaling.horizontalPodAutoscalers().withName(name).delete()
  }

  /**
   * Collects event messages for every pod that matches the labels, looked up by
   * involvedObject.name. Pods without events add nothing, so the result is always Some and may
   * hold an empty array.
   */
  def getAllEvents(labels: Map[String, String]): Option[Array[String]] = {
    val pods = client.pods().withLabels(labels.asJava).list()
    val events = pods.getItems.asScala.flatMap(pod =>
      getEventsByFields(Map[String, String]("involvedObject.name" -> pod.getMetadata.getName)).getOrElse(Array[String]())
    )
    Option(events.toArray)
  }

  /**
   * Field-selector key that matches events by the name of the object they concern.
   */
  final val objectName = "involvedObject.name"

  /**
   * Returns only the message strings. A null or empty event list gives None rather than an empty
   * array.
   */
  def getEventsByFields(fields: Map[String, String]): Option[Array[String]] = {
    val events = client.events.withFields(fields.asJava).list()
    if (events != null && events.getItems != null && !events.getItems.isEmpty)
      Some(events.getItems.asScala.map(_.getMessage).toArray)
    else
      None
  }

  def getPvcWithName(name: String): Option[PersistentVolumeClaim] = {
    Option(client.persistentVolumeClaims().withName(name).get())
  }

  @deprecated
  def deleteEvents(fields: Map[String, String]): Unit = {
    // Looks up matching events through the Events helper and deletes them all in one call.
    val e = events.withFields(fields)
    events.delete(e: _*)
  }

  /**
   * Gathers events for every pod that matches the labels, drops those with no lastTimestamp, and
   * sorts the rest by it in descending order, so the head is the newest event. It returns None
   * when nothing remains.
   */
  def getLatestEvent(labels: Map[String, String]): Option[Event] = {
    val pods = client.pods().withLabels(labels.asJava).list()
    val events = pods.getItems.asScala.flatMap(pod => {
      client.events().withFields(Map[String, String]("involvedObject.name" -> pod.getMetadata.getName).asJava).list().getItems.asScala
    }
    ).filter(_.getLastTimestamp != null).sortBy(_.getLastTimestamp).reverse
    if (events.isEmpty) {
      None
    } else {
      Some(events.head)
    }
  }

  def startEventWatcher(label: String): Unit = {
    // Only the first call creates and registers a watcher; later calls do nothing, and their label
    // is ignored.
    if (eventWatcher == null) {
      val watcher = new EventWatcher(this, label)
      client.events().watch(watcher)
      eventWatcher = watcher
    }
  }

  def registerToEventWatcher(appTag: String, callback: EventWatcher.CallBackFunction): Unit = {
    eventWatcher.registerSession(appTag, callback)
  }

  /**
   * Reads the log of the first pod that matches the labels. A Pending pod gives a status sentence
   * instead of a log, and with fullLog false only the last tailLines lines are fetched. No
   * matching pod throws.
   */
  def getLogwithLabels(labels: Map[String, String], fullLog: Boolean = true, tailLines: Int = 100): String = {
    val pods = client.pods().withLabels(labels.asJava).list().getItems
    pods match {
      case value: java.util.List[Pod] if value.size() > 0 =>
        val name = value.asScala.head.getMetadata.getName
        val phase = this.pods.withLabels(labels).head.getStatus.getPhase
        if (phase == PodPhase.Pending.name) {
          s"pod ${name} is in ${PodPhase.Pending.name} state"
        } else {
          if (fullLog) {
            client.pods().withName(name).getLog(true)
          } else {
            client.pods().withName(name).tailingLines(tailLines).getLog(true)
          }
        }
      case _ =>
        throw new Exception("The container is not started yet, cannot retrieve logs")
    }
  }

  def watchPodLog(name: String, file: File): LogWatch = {
    // Opening the FileOutputStream creates the file or truncates an existing one before streaming
    // begins.
    client.pods().withName(name).watchLog(new FileOutputStream(file))
  }

  /**
   * Adds addNum to the current replica count and scales only if the result is within limit. For
   * example, 2 replicas plus 1 with limit 3 scales to 3, but limit 2 throws.
   */
  def addDeploymentReplicas(deploymentName: String, addNum: Int = 1, limit: Int): Unit = {
    val scaleableDeployment = client.apps().deployments().withName(deploymentName)
    val originNumOfReplicas = scaleableDeployment.get().getSpec.getReplicas
    val numOfReplicas = addNum + originNumOfReplicas
    if (numOfReplicas <= limit) {
      scaleableDeployment.scale(numOfReplicas, true)
    } else {
      throw new Exception(s"The number of replicas ${numOfReplicas} exceeds the limit ${limit}")
    }
  }

  def setDeploymentReplicas(name: String, replicas: Int): Unit = {
    deployments.setReplicas(name, replicas)
  }

  def addServiceLabels(serviceName: String, newLabels: Map[String, String]): Unit = {
    // addToLabels merges the new labels into the existing ones, so a key that is already present
    // takes the new value.
    client.services().withName(serviceName).edit.editMetadata.addToLabels(newLabels.asJava).endMetadata.done
  }

  /**
   * Scopes the ServiceMonitor custom-resource client to the configured namespace.
   */
  def serviceMonitorClient(): NonNamespaceOperation[ServiceMonitor, ServiceMonitorList, DoneableServiceMonitor, Resource[ServiceMonitor, DoneableServiceMonitor]] =
    getServiceMonitorClient(client).inNamespace(conf.namespace)

  /**
   * Returns null when there is no cpu entry; otherwise the parsed value is formatted to two
   * decimals, so a parsed 0.5 becomes "0.50".
   */
  def getCPUSize(resource: java.util.Map[String, Quantity]): String = {
    val resourceType = ComputerResourceType.cpu.name
    resource.get(resourceType) match {
      case value: Quantity =>
        CpuStrValidator.parse(value.getAmount).formatted("%.2f")
      case _ => null
    }
  }

  /**
   * Returns null when the key is absent; otherwise the parseToGi result followed by "Gi".
   */
  def getSpaceSize(resource: java.util.Map[String, Quantity], resourceType: String): String = {
    resource.get(resourceType) match {
      case value: Quantity =>
        K8sSpaceSizeStrValidator.parseToGi(value.getAmount) + "Gi"
      case _ => null
    }
  }

  /**
   * Returns the Quantity's amount string unchanged, or null when the key is absent.
   */
  def getResourceAmount(resource: java.util.Map[String, Quantity], resourceType: String): String = {
    resource.get(resourceType) match {
      case value: Quantity =>
        value.getAmount
      case _ => null
    }
  }

  /**
   * Builds one NodeInfo per node. The status is taken from the first condition whose status is
   * "True", and the resource map combines capacity, allocatable, an optional "used" block and
   * totals over running pods.
   */
  def getClusterInfo(): Array[NodeInfo] = {
    client.nodes().list().getItems.asScala.map(
      node => {
        val name = node.getMetadata.getName
        // A node with no true condition, or whose first true condition matches neither known type,
        // is reported as NodeUnknown.
        val status: NodeStatus = node.getStatus.getConditions.asScala.find(_.getStatus == "True") match {
          case Some(nodeCondition) =>
            nodeCondition.getType match {
              case NodeReady.status => NodeReady
              case NodeNotReady.status => NodeNotReady
              case _ => NodeUnknown
            }
          case None => NodeUnknown
        }
        val labels = node.getMetadata.getLabels.asScala.toMap
        val creationTimestamp = node.getMetadata.getCreationTimestamp
        val nodeSystemInfo = node.getStatus.getNodeInfo
        val capacity = node.getStatus.getCapacity
        val allocatable = node.getStatus.getAllocatable
        // The GPU resource names depend on k8SVersion, so the first call here may trigger the
        // version lookup. An absent key gives null.
        val capacityGpu = capacity.get(k8SVersion.gpu) match {
          case value: Quantity =>
            value.getAmount
          case _ => null
        }
        val sharedGpu = capacity.get(k8SVersion.sharedGpu) match {
          case value: Quantity =>
            value.getAmount
          case _ => null
        }
        var resourceInfo = Map[String, String](
          "capacity.cpu" -> getCPUSize(capacity),
          "capacity.memory" -> getSpaceSize(capacity, ComputerResourceType.memory.name),
          "capacity.storage" -> getSpaceSize(capacity, ComputerResourceType.storage.name),
          "capacity.pods" -> getResourceAmount(capacity, ComputerResourceType.pods.name),
          "capacity.gpu" -> capacityGpu,
          "capacity.shared.gpu" -> sharedGpu,
          "allocatable.cpu" -> getCPUSize(allocatable),
          "allocatable.memory" -> getSpaceSize(allocatable, ComputerResourceType.memory.name),
          "allocatable.storage" -> getSpaceSize(allocatable, ComputerResourceType.storage.name),
          "allocatable.pods" -> getResourceAmount(allocatable, ComputerResourceType.pods.name)
        )
        // "used" is not a typed node-status field, so it is read from the additional properties
        // and cast to a string map. When it is absent the map is empty and every used.* entry is
        // null.
        val used: scala.collection.Map[String, String] = Option(node.getStatus.getAdditionalProperties.get("used")) match {
          case Some(value) =>
            value.asInstanceOf[java.util.LinkedHashMap[String, String]].asScala
          case None => Map()
        }

        val usedCpu = used.get(ComputerResourceType.cpu.name) match {
          case Some(value) =>
            CpuStrValidator.parse(value).formatted("%.2f")
          case None => null
        }
        val usedMemory = used.get(ComputerResourceType.memory.name) match {
          case Some(value) =>
            K8sSpaceSizeStrValidator.parseToGi(value) + "Gi"
          case None => null
        }
        val usedStorage = used.get(ComputerResourceType.storage.name) match {
          case Some(value) =>
            K8sSpaceSizeStrValidator.parseToGi(value) + "Gi"
          case None => null
        }

        // The totals are held in whatever unit getResource returns and are only converted when the
        // map is built below.
        var requestCpu = 0.00
        var requestMemory = 0.00
        var limitCpu = 0.00
        var limitMemory = 0.00
        var podCount = 0.00
        // The pod list is fetched again for every node and filtered to Running pods scheduled on
        // that node. Each such pod adds 1 to podCount.
        client.pods.list().getItems.asScala.filter(p => p.getSpec.getNodeName == name && p.getStatus.getPhase == PodPhase.Running.name)
          .foreach(
            p => {
              podCount += 1
              p.getSpec.getContainers.asScala.foreach(
                container => {
                  // A container without requests or limits adds "0" for the missing values, so it
                  // still counts toward podCount but not toward the totals.
                  val request = Option(container.getResources.getRequests)
                  val limit = Option(container.getResources.getLimits)
                  requestCpu += getResource(
                    if (request.isDefined) getResourceAmount(request.get, ComputerResourceType.cpu.name) else "0"
                  )
                  requestMemory += getResource(
                    if (request.isDefined) getResourceAmount(request.get, ComputerResourceType.memory.name) else "0"
                  )
                  limitCpu += getResource(
                    if (limit.isDefined) getResourceAmount(limit.get, ComputerResourceType.cpu.name) else "0"
                  )
                  limitMemory += getResource(
                    if (limit.isDefined) getResourceAmount(limit.get, ComputerResourceType.memory.name) else "0"
                  )
                }
              )
            }
          )
        // The CPU totals are divided by 1000, so 1500 becomes "1.5". The memory totals are divided
        // by 1024 four times and suffixed "Gi", so 2·1024⁴ becomes "2.0Gi". used.gpu is always
        // null, and the pod count prints as a Double, for example "3.0".
        resourceInfo ++= Map[String, String](
          "requests.cpu" -> (requestCpu / 1000.00).toString,
          "limits.cpu" -> (limitCpu / 1000.00).toString,
          "requests.memory" -> s"${requestMemory / 1024 / 1024 / 1024 / 1024}Gi",
          "limits.memory" -> s"${limitMemory / 1024 / 1024 / 1024 / 1024}Gi",
          "used.cpu" -> usedCpu,
          "used.memory" -> usedMemory,
          "used.storage" -> usedStorage,
          "used.gpu" -> null,
          "allocated.pods" -> podCount.toString
        )
        NodeInfo(name, status, labels, creationTimestamp, nodeSystemInfo, resourceInfo)
      }
    ).toArray
  }

  /**
   * Computed on first use and then fixed for this instance. Only the first character of the minor
   * version is used, so minor "16" reads as 1 and maps to V9. When the git version contains "tos",
   * minor 8 also maps to V5.
   */
  lazy val k8SVersion: Version = {
    if (client.getVersion().getGitVersion.contains("tos")) {
      client.getVersion().getMinor.charAt(0).toString.toInt match {
        case 5 => V5
        case 8 => V5
        case 9 => V9
        case _ => V9
      }
    } else {
      client.getVersion().getMinor.charAt(0).toString.toInt match {
        case 5 => V5
        case 9 => V9
        case _ => V9
      }
    }
  }

  /**
   * Lists every namespace and returns the one whose name matches the client's namespace, creating
   * it if there is none. The constructor ignores the returned value.
   */
  private def getOrCreateNamespace(kubernetesClient: NamespacedKubernetesClient): Namespace = {

    val namespace = kubernetesClient.getNamespace
    val namespaces = kubernetesClient.namespaces()
    val exist = namespaces.list()
      .getItems
      .asScala
      .filter(_.getMetadata.getName == namespace)
      .headOption
    exist.getOrElse {
      namespaces.createNew()
        .withNewMetadata()
        .withName(namespace)
        .endMetadata()
        .done()
    }
  }

  def disconnect(): Unit = {
    // Only the pooled client is invalidated; this instance stays in the companion cache and will
    // ask the pool again on its next call.
    KubeClientPool.invalidate(conf)
  }
}

object KubeCluster {
  /**
   * A Guava loading cache keyed by ClusterConf equality and capped at 1000 entries. Beyond that
   * cap an entry can be evicted, and a later apply builds a fresh instance with a new, unstarted
   * event watcher.
   */
  private val cache = CacheBuilder.newBuilder().maximumSize(1000).
    build(new CacheLoader[ClusterConf, KubeCluster] {
      override def load(conf: ClusterConf): KubeCluster = new KubeCluster(conf)
    })

  def apply(conf: ClusterConf): KubeCluster = {
    // The first call for a conf constructs the cluster, including the namespace check. Failures in
    // construction reach the caller wrapped by the Guava cache.
    cache.get(conf)
  }
}
