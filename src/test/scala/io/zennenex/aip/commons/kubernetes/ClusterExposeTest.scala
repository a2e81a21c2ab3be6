/*
 * Checks how KubeCluster scales a Deployment, creates a Service, an Ingress, an HPA and a
 * ServiceMonitor, and deletes everything that carries an app's labels, each test on a fresh
 * namespace of the shared server. Each test builds through the library, then reads the stored
 * objects back through the raw fabric8 client, or for the ServiceMonitor through a plain HTTP GET.
 * The assertions therefore check what reached the server, not what the library returns. Only the
 * delete test without the CRD starts a server of its own, because it removes a definition the
 * other tests rely on.
 */
package io.zennenex.aip.commons.kubernetes

import io.fabric8.kubernetes.client.BaseClient
import io.zennenex.aip.commons.kubernetes.TestCluster._
import io.zennenex.aip.commons.kubernetes.cluster.{ClusterConf, KubeCluster}
import io.zennenex.aip.commons.kubernetes.stub.KubeApiServerStub
import okhttp3.Request
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * Jobs 6 to 11: scaling an app, exposing it, autoscaling and scraping it, and deleting it.
 */
class ClusterExposeTest {

  /**
   * addDeploymentReplicas adds to the current count. Adding 2 must land exactly on the limit of 3,
   * and adding 1 more, which would give 4, must throw and leave 3 in place. setDeploymentReplicas
   * then sets the count outright to 1.
   */
  @Test def deploymentScalesWithinItsLimit(): Unit = {
    val cluster = TestCluster()
    app(cluster, "scaled", K8sDeployment).run(cluster)
    // A def, not a val, so each assertion reads the Deployment afresh from the server.
    def replicas = cluster.deployments.withName("scaled").get.getSpec.getReplicas.intValue
    cluster.addDeploymentReplicas("scaled", 2, limit = 3)
    assertEquals(3, replicas)
    assertThrows(classOf[Exception], () => cluster.addDeploymentReplicas("scaled", 1, limit = 3))
    assertEquals(3, replicas)
    cluster.setDeploymentReplicas("scaled", 1)
    assertEquals(1, replicas)
  }

  /**
   * The Service gets two label maps: the first becomes its own labels and the second its selector,
   * as the later assertions show. Its endpoint is the cluster IP the server assigned on create
   * joined with port 80, not the target port 8080.
   */
  @Test def serviceExposesThePortWebAndTakesLabels(): Unit = {
    val cluster = TestCluster()
    val service = new KubeService(cluster, "svc", Map("app" -> "svc", "tier" -> "web"), labels("svc"), 80, 8080)
    val stored = cluster.getK8sClient().services().withName("svc").get()
    assertEquals("ClusterIP", stored.getSpec.getType)
    val port = stored.getSpec.getPorts.get(0)
    assertEquals(("web", 80, 8080), (port.getName, port.getPort.intValue, port.getTargetPort.getIntVal.intValue))
    assertEquals(labels("svc"), stored.getSpec.getSelector.asScala)
    assertEquals(s"${stored.getSpec.getClusterIP}:80", service.serviceEndpoint)
    // Added labels merge with the existing ones rather than replacing them: two given at creation
    // plus two added gives four.
    cluster.addServiceLabels("svc", Map("version" -> "2", "zone" -> "a"))
    assertEquals(Map("app" -> "svc", "tier" -> "web", "version" -> "2", "zone" -> "a"),
      cluster.getK8sClient().services().withName("svc").get().getMetadata.getLabels.asScala)
    service.terminate()
    assertNull(cluster.getK8sClient().services().withName("svc").get())
  }

  /**
   * The backend names a Service of the Ingress's own name and refers to its port by the name web,
   * as a string rather than a number.
   */
  @Test def ingressRoutesAHostAndPathToTheService(): Unit = {
    val cluster = TestCluster()
    new KubeIngress(cluster, "site", "site.example", "/app").createIngress()
    val rule = cluster.getK8sClient().extensions().ingresses().withName("site").get().getSpec.getRules.get(0)
    val path = rule.getHttp.getPaths.get(0)
    assertEquals(("site.example", "/app", "site", "web"),
      (rule.getHost, path.getPath, path.getBackend.getServiceName, path.getBackend.getServicePort.getStrVal))
  }

  /**
   * The HPA scales a Deployment of its own name, under the apps API version that the cluster's
   * detected Kubernetes version gives, between 1 and 4 replicas at 70 percent CPU.
   */
  @Test def hpaTargetsTheDeploymentAndIsDeleted(): Unit = {
    val cluster = TestCluster()
    new KubeHPA(cluster, "auto", labels("auto"), 1, 4, 70).createHPA()
    val hpas = cluster.getK8sClient().autoscaling().horizontalPodAutoscalers()
    val spec = hpas.withName("auto").get().getSpec
    assertEquals(("Deployment", "auto", cluster.k8SVersion.apps), (spec.getScaleTargetRef.getKind,
      spec.getScaleTargetRef.getName, spec.getScaleTargetRef.getApiVersion))
    assertEquals((1, 4, 70), (spec.getMinReplicas.intValue, spec.getMaxReplicas.intValue,
      spec.getTargetCPUUtilizationPercentage.intValue))
    cluster.deleteHPA("auto")
    assertNull(hpas.withName("auto").get())
  }

  @Test def serviceMonitorSelectsThePortWeb(): Unit = {
    val cluster = TestCluster()
    new KubeServiceMonitor(cluster, "scrape", labels("scrape"), Map("app" -> "scrape", "tier" -> "web")).createServiceMonitor()
    // The ServiceMonitor client finds it by the labels given. Its spec is then matched as raw JSON
    // text, so these fragments depend on the exact key order and spacing of the stored object.
    assertEquals(1, cluster.serviceMonitorClient().withLabels(labels("scrape").asJava).list().getItems.size)
    val namespace = cluster.getK8sClient().getNamespace
    val stored = cluster.getK8sClient().asInstanceOf[BaseClient].getHttpClient.newCall(new Request.Builder()
      .url(s"$url/apis/monitoring.coreos.com/v1/namespaces/$namespace/servicemonitors/scrape").build()).execute().body.string
    assertTrue(stored, stored.contains(""""matchLabels":{"app":"scrape","tier":"web"}"""))
    assertTrue(stored, stored.contains(""""endpoints":[{"port":"web"}]"""))
  }

  @Test def deleteRemovesEveryKindOfTheApp(): Unit = deleteApp(TestCluster(), withCrd = true)

  /**
   * Runs on its own server because deleting the ServiceMonitor CRD would break the monitor tests
   * that share TestCluster's server; the delete must then succeed without that kind.
   */
  @Test def deleteGoesOnWithoutTheServiceMonitorCrd(): Unit = {
    val cluster = KubeCluster(ClusterConf(new KubeApiServerStub().start(0), "no-crd"))
    cluster.getK8sClient().customResourceDefinitions().withName("servicemonitors.monitoring.coreos.com").delete()
    deleteApp(cluster, withCrd = false)
  }

  /**
   * Creates a Pod, a Job and a Deployment, each with a Secret, plus a Service, an HPA and, when
   * the CRD exists, a ServiceMonitor, all labelled owner=me. It then checks that each of these
   * kinds has at least one match before the delete and none after.
   */
  private def deleteApp(cluster: KubeCluster, withCrd: Boolean): Unit = {
    val owner = Map("owner" -> "me")
    for ((name, kind) <- Seq("gone-pod" -> K8sPod, "gone-job" -> K8sJob, "gone-dep" -> K8sDeployment)) {
      val run = app(cluster, name, kind)
      run.conf.addLabel(owner)
      run.conf.addSecret(Map("key" -> "dmFsdWU="), "/etc/key")
      run.run(cluster)
    }
    new KubeService(cluster, "gone-svc", owner, owner, 80, 8080)
    new KubeHPA(cluster, "gone-dep", owner, 1, 2, 50).createHPA()
    if (withCrd) new KubeServiceMonitor(cluster, "gone-sm", owner, owner).createServiceMonitor()
    val client = cluster.getK8sClient()
    val selector = owner.asJava
    // A def, so it counts again after the delete; the Pods counted include the Pod app itself.
    def left = Seq(client.services(), client.apps().deployments(), client.secrets(), client.batch().jobs(), client.pods(),
      client.autoscaling().horizontalPodAutoscalers()).map(_.withLabels(selector).list().getItems.size) ++
      (if (withCrd) Seq(cluster.serviceMonitorClient().withLabels(selector).list().getItems.size) else Nil)
    assertTrue(left.forall(_ > 0))
    cluster.deleteResourcesWithLabels(owner)
    assertTrue(left.forall(_ == 0))
  }
}
