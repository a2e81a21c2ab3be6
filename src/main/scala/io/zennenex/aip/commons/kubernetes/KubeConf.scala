/*
 * KubeConf gathers the settings for one Kubernetes workload: the constructor fixes the container
 * basics, and chainable methods add env vars, labels, annotations, resource quantities, volumes,
 * mounts, secrets, a readiness probe, a node selector and an affinity. Each volume-adding method
 * gives its Volume and VolumeMount the same random name from shortRandomName, which is how
 * Kubernetes ties a mount to its volume. The list and map getters return snapshots built with
 * toList or toMap. getResourceBuilder instead returns the live builder. The companion object holds
 * label keys, API versions, restart policies and pod phase strings.
 */
package io.zennenex.aip.commons.kubernetes

import io.fabric8.kubernetes.api.model._
import io.zennenex.aip.commons.basic.log.Logging
import io.zennenex.aip.commons.kubernetes.{ExecAction, HTTPGetAction}
import io.zennenex.aip.commons.kubernetes.constants.KubeAnnotationConstants
import io.zennenex.aip.commons.kubernetes.enum.{ComputerResourceType, K8sResourceType}

import scala.collection.JavaConverters._
import scala.collection.mutable.{ArrayBuffer, HashMap}

/**
  * @param command       docker启动命令
  * @param image         docker 镜像名称
  * @param name          服务名称
  * @param containerPort 暴露在外的可供访问的端口
  */
class KubeConf(val command: String,
               val image: String,
               val name: String,
               val containerPort: Int,
               val restartPolicy: String,
               val imagePullPolicy: String,
               val hostNetwork: Boolean,
               val privileged: Boolean,
               val dnsPolicy: String) extends Logging {

  /**
   * Set to true by addResource when a resource key contains the GPU type name, and never set back
   * to false.
   */
  protected var useGpu: Boolean = false
  protected val environ = HashMap[String, String]()
  /**
   * One builder is shared by every addResource call, so each resource key gets both a limit and a
   * request.
   */
  protected val resourceBuilder = new ResourceRequirementsBuilder()
  protected val volumes = ArrayBuffer[Volume]()
  protected val volumeMounts = ArrayBuffer[VolumeMount]()
  protected val secrets = ArrayBuffer[Secret]()
  /**
   * Stays null until withService is called.
   */
  protected var service: KubeService = null
  protected val labels = HashMap[String, String]()
  protected val annotations = HashMap[String, String]()
  protected var replicas: Int = 1
  protected var readinessProbe: Option[Probe] = None
  protected var nodeSelector: HashMap[String, String] = HashMap[String, String]()
  /**
   * Starts as an empty Affinity rather than null, so getAffinity always returns an object.
   */
  protected var affinity: Affinity = new Affinity()

  //--------------------------------------------  each resource ---------------------------------------------------------

  def getResourceBuilder: ResourceRequirementsBuilder = {
    // Returns the same mutable builder, so callers can still add limits or requests to it.
    resourceBuilder
  }

  def getVolumes: List[Volume] = {
    volumes.toList
  }

  def getVolumeMounts: List[VolumeMount] = {
    volumeMounts.toList
  }

  def getLabels: Map[String, String] = {
    labels.toMap
  }

  def getAnnotations: Map[String, String] = {
    annotations.toMap
  }

  def getSecrets: List[Secret] = {
    secrets.toList
  }

  def getEnvs: Map[String, String] = {
    environ.toMap
  }

  def getReplicas: Int = {
    replicas
  }

  def isUseGpu: Boolean = {
    useGpu
  }

  def getReadinessProbe: Option[Probe] = {
    readinessProbe
  }

  def getNodeSelector: Map[String, String] = this.nodeSelector.toMap

  def getAffinity: Affinity = affinity

  def addMount(hostPath: String, dockerPath: String): Unit = {
    // The name is the volume type prefix, a dash and 8 random lowercase letters, and both the
    // volume and the mount use it.
    val name = KubeConf.shortRandomName(K8sResourceType.volume.name)
    val v = new VolumeBuilder()
      .withName(name)
      .withHostPath(new HostPathVolumeSourceBuilder().withPath(hostPath).build())
      .build()
    val vm = new VolumeMountBuilder().withName(name).withMountPath(dockerPath).build()
    volumes.append(v)
    volumeMounts.append(vm)
  }

  def withResources(k8sResource: String): KubeConf = {
    // Takes "key:value" pairs separated by commas, e.g. "cpu:2,memory:4Gi" becomes
    // addResource("cpu","2") then addResource("memory","4Gi"). A pair with no colon uses the same
    // text for key and value. With extra colons, only the first and last parts are kept.
    k8sResource
      .split(",")
      .foreach { spv =>
        val splits = spv.split(":").toList
        addResource(splits.head.trim, splits.last.trim)
      }
    this
  }

  /**
    * see [[io.fabric8.kubernetes.api.model.Probe]]
    *
    * @param initialDelaySeconds 容器启动完成后首次探测的时间 单位秒
    * @param periodSeconds       对容器的探测周期 单位秒
    * @param timeoutSeconds      每次探测超时时间 单位秒
    * @param successThreshold    探测失败后，最少连续探测成功多少次才被认为成功
    * @param failureThreshold    探测成功后，最少连续探测失败多少次才被认为失败
    */
  def withReadinessProbe(initialDelaySeconds: Int = 60,
                         periodSeconds: Int = 10,
                         timeoutSeconds: Int = 10,
                         successThreshold: Int = 1,
                         failureThreshold: Int = 3,
                         action: ProbeAction): KubeConf = {
    val probe: Probe = action match {
      case exec: ExecAction =>
        // The command is split on whitespace and quotes are not honoured, e.g. "cat /tmp/ready"
        // becomes ["cat", "/tmp/ready"].
        val execAction = new ExecActionBuilder().withCommand(exec.command.trim.split("\\s+"): _*).build()
        new ProbeBuilder().withExec(execAction).build()
      case httpGet: HTTPGetAction =>
        // The port is set as an integer, not as a named port.
        val port = new IntOrString()
        port.setIntVal(httpGet.port)
        val httpGetAction = new HTTPGetActionBuilder()
          .withPath(httpGet.path)
          .withPort(port)
          .withScheme(httpGet.scheme)
          .build()
        new ProbeBuilder().withHttpGet(httpGetAction).build()
      // Any ProbeAction other than ExecAction or HTTPGetAction makes the call throw.
      case _ =>
        throw new Exception("probe action not supported")
    }
    // The timing values are applied after the match, so exec and HTTP probes share the same
    // defaults.
    probe.setInitialDelaySeconds(initialDelaySeconds)
    probe.setPeriodSeconds(periodSeconds)
    probe.setTimeoutSeconds(timeoutSeconds)
    probe.setSuccessThreshold(successThreshold)
    probe.setFailureThreshold(failureThreshold)
    // Replaces any probe set by an earlier call.
    this.readinessProbe = Option(probe)
    this
  }

  def withReplicas(replicas: Int): KubeConf = {
    this.replicas = replicas
    this
  }

  def withK8sMountPath(k8sMountPath: String): KubeConf = {
    // A null argument adds no mounts. The format is "hostPath:containerPath" pairs separated by
    // commas, e.g. "/data:/mnt/data" mounts host /data at /mnt/data.
    if (k8sMountPath != null)
      k8sMountPath
        .split(",").map(_.trim)
        .foreach { spv =>
          val splits = spv.split(":")
          addMount(splits.head.trim, splits.last.trim)
        }
    this
  }

  def addSecret(items: Map[String, String], mountPath: String): Unit = {
    val name = KubeConf.shortRandomName(K8sResourceType.secret.name)
    // Creates an Opaque secret named with the secret type prefix, carrying the labels held at call
    // time. Values go into the data field as given, and Kubernetes reads that field as
    // base64-encoded.
    val secret = new SecretBuilder()
      .withType("Opaque")
      .withApiVersion("v1")
      .withNewMetadata().withName(name).withLabels(labels.asJava).endMetadata()
      .withData(items.asJava)
      .build()
    // The volume points at the secret by the same random name, so the secret, the volume and the
    // mount all match.
    val v = new VolumeBuilder().withName(name)
      .withSecret(new SecretVolumeSourceBuilder().withSecretName(name).build())
      .build()
    val vm = new VolumeMountBuilder().withName(name).withMountPath(mountPath).build()
    secrets.append(secret)
    volumes.append(v)
    volumeMounts.append(vm)
  }

  def addResource(key: String, value: String): Unit = {
    // Uses a substring check, so any key that contains the GPU type name marks the config as using
    // a GPU.
    if (key.contains(ComputerResourceType.gpu.name))
      this.useGpu = true
    // The same quantity object is used for both the limit and the request.
    val quantity = new QuantityBuilder().withAmount(value).build()
    resourceBuilder.addToLimits(key, quantity).addToRequests(key, quantity)
  }

  def withNodeSelector(key: String, value: String): KubeConf = {
    this.nodeSelector.put(key, value)
    this
  }

  def withAffinity(affinity: Affinity): KubeConf = {
    this.affinity = affinity
    this
  }

  def addEnv(env: Map[String, String]): KubeConf = {
    // A key that is already present is overwritten by the new value.
    env.foreach(kv => environ.put(kv._1, kv._2))
    this
  }

  def addLabel(label: Map[String, String]): KubeConf = {
    label.foreach(kv => labels.put(kv._1, kv._2))
    this
  }

  def addLabel(key: String, value: String): KubeConf = {
    // Wraps the single pair in a map and uses the map overload.
    this.addLabel(keyValueToMap(key, value))
    this
  }

  def keyValueToMap(key: String, value: String): Map[String, String] = {
    Map(key -> value)
  }

  def addAnnotations(annotations: Map[String, String]): KubeConf = {
    annotations.foreach(kv => {
      this.annotations.put(kv._1, kv._2)
    })
    this
  }

  /** Set default CNI network name */
  def withCniNetwork(value: String): KubeConf = {
    // Writes the CNI network annotation key and overwrites any earlier value for it.
    annotations.put(KubeAnnotationConstants.cniNetwork, value)
    this
  }

  def withNFS(nfsServer: String, nfsPath: String, nfsMountPath: String): KubeConf = {
    // The NFS volume is mounted read-write at nfsMountPath under a name like "nfs-" plus 8
    // lowercase letters.
    val name = KubeConf.shortRandomName(prefix = "nfs")
    val v =
      new VolumeBuilder()
        .withName(name)
        .withNewNfs()
        .withServer(nfsServer)
        .withPath(nfsPath)
        .withReadOnly(false)
        .endNfs()
        .build()
    val vm =
      new VolumeMountBuilder()
        .withName(name)
        .withMountPath(nfsMountPath)
        .build()
    volumes.append(v)
    volumeMounts.append(vm)
    this
  }

  def withNfsPvc(nfsPvcName: String, nfsMountPath: String, nfsSubPath: String): KubeConf = {
    // Passes one mount path with its subPath to the map overload.
    this.withNfsPvc(nfsPvcName, keyValueToMap(nfsMountPath, nfsSubPath))
    this
  }

  /**
    * @param MountPathAndSubPath (nfsMountPath, nfsSubPath)
    */
  def withNfsPvc(nfsPvcName: String, MountPathAndSubPath: Map[String, String]): KubeConf = {
    // Creates one read-write PVC volume and one mount for each map entry, all sharing the volume
    // name. An empty map adds the volume with no mounts.
    val name = KubeConf.shortRandomName(prefix = "nfs-pvc")
    val v =
      new VolumeBuilder()
        .withName(name)
        .withNewPersistentVolumeClaim(nfsPvcName, false)
        .build()
    volumes.append(v)
    MountPathAndSubPath.foreach { mpAndSp =>
      val vm =
        new VolumeMountBuilder()
          .withName(name)
          .withMountPath(mpAndSp._1)
          .withSubPath(mpAndSp._2)
          .withReadOnly(false)
          .build()
      volumeMounts.append(vm)
    }
    this
  }

  def withService(service: KubeService): KubeConf = {
    // Stores the service as given, replacing any earlier one.
    this.service = service
    this
  }
}

object KubeConf {
  /**
   * Keys for the labels that mark a workload as GPU, app type, owner and id.
   */
  val GPUPodLabel = "aip.kube.app.gpu"

  val AppTypeLabel = "aip.kube.app.type"
  val AppOwnerLabel = "aip.kube.app.owner"
  val AppId = "aip.kube.app.id"
  /** 表示 Kubernetes 通用应用部署 */
  val KubeAppGeneralDeploy = "aip.kube.app.general.deploy"
  /** Kubernetes应用名称 */
  val KubeAppName = "aip.kube.app.name"
  /** Kubernetes应用分配的Service */
  val KubeAppService = "aip.kube.app.service"
  val KubeAppServiceVersion = "aip.kube.app.service.version"

  val ApiVersion_V1 = "v1"
  val ApiVersion_BatchV1 = "batch/v1"

  /**
   * These strings match Kubernetes pod restartPolicy values.
   */
  val PodOnFailRestartPolicy = "OnFailure"
  val PodAlwaysRestartPolicy = "Always"
  val PodNeverRestartPolicy = "Never"

  val K8sResourceGpu = "gpu"

  /**
   * Creates a new Random on each call and keeps only lowercase characters from its alphanumeric
   * stream, so the suffix is length letters a to z. The name is not checked for uniqueness.
   */
  def shortRandomName(prefix: String, length: Int = 8): String = {
    s"${prefix}-${
      new scala.util.Random()
        .alphanumeric
        .filter(_.isLower)
        .take(length)
        .mkString
    }"
  }

  /**
   * Pod phase strings as reported in the pod status. The comments mark Succeeded and Failed as
   * terminal.
   */
  object Phase {
    val Running = "Running"
    val Succeeded = "Succeeded" //terminate state
    val Pending = "Pending"
    val Failed = "Failed" //terminate state
    val Unknown = "Unknown"
  }

  /**
   * Name of a container port.
   */
  val portName = "web"
}
