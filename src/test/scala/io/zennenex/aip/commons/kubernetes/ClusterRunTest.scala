/*
 * Checks connecting and running apps: client pooling, CA file handling and version detection, then
 * each ResourceType the library runs and the fields that reach the server. A KubeRun comes from
 * createKubeApp, takes its settings through run.conf and creates objects only when run is called.
 * Several tests read back the Pod's log to show the command actually ran. The last test covers the
 * cleanup after a failed create and the refusal of an unknown ResourceType.
 */
package io.zennenex.aip.commons.kubernetes

import java.io.File

import io.fabric8.kubernetes.api.model.AffinityBuilder
import io.fabric8.kubernetes.client.{BaseClient, KubernetesClientException}
import io.zennenex.aip.commons.kubernetes.TestCluster._
import io.zennenex.aip.commons.kubernetes.cluster.{ClusterConf, KubeCluster}
import io.zennenex.aip.commons.kubernetes.enum.PodDnsPolicy
import io.zennenex.aip.commons.kubernetes.stub.KubeApiServerStub
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.sys.process._

/**
 * Jobs 1 to 5: connecting, and running an app as a Pod, Job or Deployment, or rolling it back.
 */
class ClusterRunTest {

  /**
   * A CA file that does not exist is left out of the client's configuration. The client is reused
   * until disconnect, which shuts its HTTP dispatcher down, and the next call builds a new one.
   * The namespace exists afterwards, though the server starts without it.
   */
  @Test def connectPoolsAClientEnsuresTheNamespaceAndDisconnects(): Unit = {
    val cluster = KubeCluster(ClusterConf(url, "connect-ns", caCertFile = "/no/such/ca.crt"))
    val client = cluster.getK8sClient()
    assertSame(client, cluster.getK8sClient())
    assertNull(client.getConfiguration.getCaCertFile)
    assertNotNull(client.namespaces().withName("connect-ns").get())
    cluster.disconnect()
    assertTrue(client.asInstanceOf[BaseClient].getHttpClient.dispatcher.executorService.isShutdown)
    assertNotSame(client, cluster.getK8sClient())
  }

  /**
   * Makes a real self-signed certificate with keytool, which must be on the PATH, since only a
   * file that exists is passed on to the client.
   */
  @Test def connectUsesACaCertFileThatExists(): Unit = {
    val ca = File.createTempFile("ca-cert", ".crt")
    val store = ca.getPath + ".p12"
    s"keytool -genkeypair -alias ca -keyalg RSA -dname CN=ca -storepass secret12 -storetype PKCS12 -keystore $store".!!
    s"keytool -exportcert -rfc -alias ca -storepass secret12 -keystore $store -file ${ca.getPath}".!!
    val cluster = KubeCluster(ClusterConf(url, "ca-ns", caCertFile = ca.getPath))
    assertEquals(ca.getPath, cluster.getK8sClient().getConfiguration.getCaCertFile)
  }

  /**
   * Each call starts its own server with the given minor and gitVersion and shuts it down. Minor 5
   * gives V5, and so does minor 8 when the gitVersion ends in -tos; plain 8 and 9+ give V9.
   */
  @Test def versionIsV5ForMinor5AndForMinor8OnTosBuilds(): Unit = {
    def version(minor: String, gitVersion: String): Version = {
      val stub = new KubeApiServerStub(minor, gitVersion)
      try KubeCluster(ClusterConf(stub.start(0), "version")).k8SVersion finally stub.shutdown()
    }
    assertEquals(V5, version("5", "v1.5.2"))
    assertEquals(V5, version("8", "v1.8.1-tos"))
    assertEquals(V9, version("8", "v1.8.1"))
    assertEquals(V9, version("9+", "v1.9.3"))
  }

  /**
   * Runs a Pod with every builder set and checks that each setting arrived: the GPU label from the
   * nvidia.com/gpu request, the network annotation from Some(net-a), the bash -c wrapper, limits
   * equal to requests, and the port named web. It also checks the default ClusterFirst DNS policy,
   * one volume per source with a mount of the same name, and a Secret labelled for the app.
   */
  @Test def podAppCarriesItsWholeConf(): Unit = {
    val cluster = TestCluster()
    val run = cluster.createKubeApp("echo  $GREETING $TARGET", "busybox", "pod-app", Some("net-a"), "IfNotPresent",
      hostNetwork = false, containerPort = 8080)(K8sPod)
    run.conf.addEnv(Map("GREETING" -> "hello", "TARGET" -> "world"))
      .withResources("cpu:500m,memory:256Mi,nvidia.com/gpu:1")
      .withK8sMountPath("/data:/mnt/data")
      .withNFS("nfs.example", "/export", "/mnt/nfs")
      .withNfsPvc("claim", "/mnt/pvc", "sub")
      .withReadinessProbe(action = ExecAction("true"))
      .withNodeSelector("kubernetes.io/os", "linux")
      .withAffinity(new AffinityBuilder().withNewNodeAffinity().endNodeAffinity().build())
    run.conf.addSecret(Map("token" -> "c2VjcmV0"), "/etc/token")
    run.run(cluster)

    val pod = cluster.pods.withName("pod-app").get
    assertEquals(Map(KubeConf.KubeAppName -> "pod-app", KubeConf.GPUPodLabel -> "true"), pod.getMetadata.getLabels.asScala)
    assertEquals("net-a", pod.getMetadata.getAnnotations.get("cni.networks"))
    val container = pod.getSpec.getContainers.get(0)
    assertEquals(List("/bin/bash", "-c"), container.getCommand.asScala.toList)
    assertEquals(container.getResources.getLimits, container.getResources.getRequests)
    assertEquals("web", container.getPorts.get(0).getName)
    assertEquals("true", container.getReadinessProbe.getExec.getCommand.get(0))
    assertEquals(Map("kubernetes.io/os" -> "linux"), pod.getSpec.getNodeSelector.asScala)
    assertEquals(PodDnsPolicy.ClusterFirst, PodDnsPolicy(pod.getSpec.getDnsPolicy))
    assertNotNull(pod.getSpec.getAffinity.getNodeAffinity)
    val volumes = pod.getSpec.getVolumes.asScala
    assertEquals(List("/data"), volumes.flatMap(v => Option(v.getHostPath)).map(_.getPath))
    assertEquals(List("nfs.example"), volumes.flatMap(v => Option(v.getNfs)).map(_.getServer))
    assertEquals(List("claim"), volumes.flatMap(v => Option(v.getPersistentVolumeClaim)).map(_.getClaimName))
    assertEquals(volumes.map(_.getName).toSet, container.getVolumeMounts.asScala.map(_.getName).toSet)
    val secretName = volumes.flatMap(v => Option(v.getSecret)).head.getSecretName
    val secret = cluster.getK8sClient().secrets().withName(secretName).get()
    assertEquals("c2VjcmV0", secret.getData.get("token"))
    assertEquals("pod-app", secret.getMetadata.getLabels.get(KubeConf.KubeAppName))
    // The command runs under bash with the env entries set, so echo  $GREETING $TARGET prints
    // hello world and the doubled space after echo is lost.
    assertEquals("hello world\n", cluster.getLogwithLabels(labels("pod-app")))
  }

  @Test def jobAppIsFoundByItsLabelsAndRunsItsPod(): Unit = {
    val cluster = TestCluster()
    val run = cluster.createKubeApp("echo job done", "busybox", "job-app", Some("net-b"), "IfNotPresent",
      hostNetwork = false)(K8sJob)
    // The extra label joins the app label on the Job, and the lookup below needs both to find it.
    run.conf.addLabel("team", "a")
    run.run(cluster)
    val jobs = cluster.getK8sClient().batch().jobs().withLabels((labels("job-app") + ("team" -> "a")).asJava).list().getItems
    assertEquals(1, jobs.size)
    val job = jobs.get(0)
    // A Job is made with no retries, and its Pod template carries the network annotation and the
    // Job's own labels.
    assertEquals(0, job.getSpec.getBackoffLimit.intValue)
    assertEquals("net-b", job.getSpec.getTemplate.getMetadata.getAnnotations.get("cni.networks"))
    assertEquals(job.getMetadata.getLabels, job.getSpec.getTemplate.getMetadata.getLabels)
    assertEquals("job done\n", cluster.getLogwithLabels(labels("job-app")))
  }

  /**
   * Two replicas give two Pods. The selector is exactly the app label, under the apps API version
   * of the detected Kubernetes version.
   */
  @Test def deploymentAppHasItsReplicasAndSelector(): Unit = {
    val cluster = TestCluster()
    val run = app(cluster, "dep-app", K8sDeployment)
    run.conf.withReplicas(2)
    run.run(cluster)
    val deployment = cluster.deployments.withName("dep-app").get
    assertEquals(2, deployment.getSpec.getReplicas.intValue)
    assertEquals(labels("dep-app"), deployment.getSpec.getSelector.getMatchLabels.asScala)
    assertEquals(cluster.k8SVersion.apps, deployment.getApiVersion)
    assertEquals(2, cluster.pods.withLabels(labels("dep-app")).length)
  }

  /**
   * For each kind, the second run of a taken name gets the server's 409 rethrown. The count of 0
   * afterwards shows that the cleanup deletes by the app's label, which removes the first,
   * successful app of that name too.
   */
  @Test def failedRunCleansUpAndRethrows(): Unit = {
    val cluster = TestCluster()
    val client = cluster.getK8sClient()
    for ((kind, count) <- Seq[(ResourceType, Map[String, String] => Int)](
      K8sPod -> (l => client.pods().withLabels(l.asJava).list().getItems.size),
      K8sJob -> (l => client.batch().jobs().withLabels(l.asJava).list().getItems.size),
      K8sDeployment -> (l => client.apps().deployments().withLabels(l.asJava).list().getItems.size))) {
      val name = s"taken-${kind.name}"
      app(cluster, name, kind).run(cluster)
      val e = assertThrows(classOf[KubernetesClientException], () => app(cluster, name, kind).run(cluster))
      assertEquals(409, e.getCode)
      assertEquals(0, count(labels(name)))
    }
    // A ResourceType the library does not know fails already in createKubeApp, before any run.
    val cronJob = new ResourceType { val name = "cronjob" }
    assertThrows(classOf[Exception], () => app(cluster, "cron", cronJob))
  }
}
