/*
 * Turns a KubeConf into Kubernetes objects. run first calls beforeRun, which adds app-name and
 * optional GPU labels, logs the settings and appends one container built from the conf to the
 * shared containers buffer. It then creates the conf's secrets and hands off to the subclass's
 * runInternal. createPodSpec reads that same buffer. The companion builds the job, pod or
 * deployment variant and adds a builder step that applies only when an optional value is present.
 */
package io.zennenex.aip.commons.kubernetes.run

import io.fabric8.kubernetes.api.model.{Container, ContainerBuilder, EnvVar, PodSpec}
import io.zennenex.aip.commons.basic.log.Logging
import io.zennenex.aip.commons.kubernetes.KubeConf
import io.zennenex.aip.commons.kubernetes.cluster.KubeCluster

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer
import scala.util.{Failure, Success, Try}

trait KubeRun extends Logging {

  import KubeRun._

  val conf: KubeConf
  val runType: String
  /**
   * Each beforeRun call appends another entry, so running one instance twice leaves two containers
   * built from the same conf.
   */
  val containers: ListBuffer[Container] = new ListBuffer[Container]()

  def beforeRun(): Unit = {
    conf.addLabel("aip.kube.app.name", conf.name)
    if (conf.isUseGpu) {
      conf.addLabel("aip.kube.app.gpu", "true")
    }
    logInfo(s"KubeApp name ${conf.name}")
    logInfo(s"command: ${conf.command}")
    logInfo(s"environ: ${conf.getEnvs.mkString(", ")}")
    logInfo(s"labels: ${conf.getLabels.mkString(", ")}")

    addContainer(conf)
  }

  def runInternal(cluster: KubeCluster): Unit

  def clean(cluster: KubeCluster): Unit

  def run(cluster: KubeCluster): Unit = {
    beforeRun()
    // The secrets are created first, with the labels as they stand now. If that or runInternal
    // fails, clean runs before the original exception is rethrown; if clean itself throws, that
    // exception propagates instead.
    Try {
      conf.getSecrets.foreach { secret =>
        // The secret's existing labels are replaced by the conf's whole label map, including those
        // beforeRun added.
        secret.getMetadata.setLabels(conf.getLabels.asJava)
        cluster.getK8sClient.secrets().create(secret)
      }
      runInternal(cluster)
    } match {
      case Success(_) =>
        logInfo(s"k8s-$runType ${conf.name} is created successfully!")
      case Failure(e) =>
        logInfo(e.toString)
        clean(cluster)
        throw e
    }
  }

  def addContainer(conf: KubeConf): Unit = {
    // A null command leaves the image's own entrypoint. Otherwise the command is split on
    // whitespace and rejoined with single spaces, so "python  train.py\t--x 1" becomes "python
    // train.py --x 1", and it is passed as one argument to bash -c.
    containers += new ContainerBuilder()
      .withName(conf.name)
      .withImage(conf.image)
      .withImagePullPolicy(conf.imagePullPolicy)
      .withEnv(conf.getEnvs.map { kv =>
        val env = new EnvVar()
        env.setName(kv._1)
        env.setValue(kv._2)
        env
      }.toList.asJava)
      .withResources(conf.getResourceBuilder.build())
      .withNewSecurityContext()
      .withPrivileged(conf.privileged)
      .endSecurityContext()
      .withOption(Option(conf.command)) {
        (command, cb) => cb.addToCommand("/bin/bash", "-c").addToArgs(command.split("\\s+").mkString(" "))
      }
      .addAllToVolumeMounts(conf.getVolumeMounts.asJavaCollection)
      .withOption(conf.getReadinessProbe) {
        (probe, cb) => cb.withReadinessProbe(probe)
      }
      // a container port of -1 means no port is exposed
      .withOption(conf.containerPort match {
        case -1 => None
        // Any other value, including 0, is exposed under KubeConf.portName.
        case port => Option(port)
      }) {
        (port, cb) => cb.addNewPort().withName(KubeConf.portName).withContainerPort(port).endPort()
      }
      .build()
  }

  /**
   * Only containers appended before this call are included, so beforeRun must run first.
   */
  def createPodSpec(conf: KubeConf): PodSpec = {
    new io.fabric8.kubernetes.api.model.PodSpecBuilder()
      .withHostNetwork(conf.hostNetwork)
      .withDnsPolicy(conf.dnsPolicy)
      .withRestartPolicy(conf.restartPolicy)
      .withNodeSelector(conf.getNodeSelector.asJava)
      .withAffinity(conf.getAffinity)
      .withContainers(containers.asJava)
      .addAllToVolumes(conf.getVolumes.asJavaCollection)
      .build()
  }

}

object KubeRun {
  def job(conf: KubeConf) = new KubeRunJob(conf)

  def pod(conf: KubeConf) = new KubeRunPod(conf)

  def deployment(conf: KubeConf) = new KubeRunDeployment(conf)

  private implicit class OptionContainerBuilder(val containerBuilder: ContainerBuilder) extends AnyVal {
    def withOption[T]
    (option: Option[T])
    (configurator: (T, ContainerBuilder) => ContainerBuilder): ContainerBuilder = {
      // On None the builder comes back unchanged, which keeps the fluent chain going.
      option.map(opt => configurator.apply(opt, containerBuilder)).getOrElse(containerBuilder)
    }
  }
}
