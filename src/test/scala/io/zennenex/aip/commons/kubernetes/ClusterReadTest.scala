/*
 * Checks the read side of KubeCluster against the shared server: exec, logs, events and the event
 * watcher, the node summary, PVC lookup and the generic find-and-delete helpers. The server runs
 * each scheduled Pod's command on this host and records four events for it: Scheduled, Pulled,
 * Created and Started. That is where the counts of 4 per Pod and 8 per two-Pod Deployment come
 * from. Apps made by pendingApp get a nodeSelector that no node fits, so their Pods stay Pending
 * with a FailedScheduling event instead.
 */
package io.zennenex.aip.commons.kubernetes

import java.io.{ByteArrayOutputStream, File}
import java.nio.file.Files
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import io.fabric8.kubernetes.api.model.{Event, EventBuilder}
import io.zennenex.aip.commons.kubernetes.TestCluster._
import io.zennenex.aip.commons.kubernetes.cluster.KubeCluster
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * Jobs 12 to 18: exec, logs, events and their watcher, nodes, PVCs and lookups.
 */
class ClusterReadTest {

  /**
   * Gives the names of the two Pods the server creates from the Deployment's template, both
   * carrying the app's label.
   */
  private def deploymentOfTwo(cluster: KubeCluster, name: String): Array[String] = {
    val run = app(cluster, name, K8sDeployment)
    run.conf.withReplicas(2)
    run.run(cluster)
    cluster.pods.withLabels(labels(name)).map(_.getMetadata.getName)
  }

  @Test def execRunsTheCommandInTheAppsPod(): Unit = {
    val cluster = TestCluster()
    app(cluster, "exec-app").run(cluster)
    val stdout, stderr = new ByteArrayOutputStream()
    // The command writes 42 to stdout and oops to stderr, yet both are expected in the stdout
    // stream while stderr holds the exec's Success status. The library is thus held to merging the
    // command's stderr into stdout.
    cluster.execCmd("echo \"$((6 * 7))\" && echo oops >&2", labels("exec-app"), stdout, stderr, 10)
    assertEquals("42\noops\n", stdout.toString("UTF-8"))
    assertTrue(stderr.toString("UTF-8").contains("Success"))
  }

  /**
   * A Pending Pod and an app without Pods must both throw. The server itself would run the command
   * in a Pending Pod, so the refusal has to come from the library.
   */
  @Test def execNeedsARunningPod(): Unit = {
    val cluster = TestCluster()
    pendingApp(cluster, "exec-pending").run(cluster)
    for (app <- Seq("exec-pending", "nobody")) {
      assertThrows(classOf[Exception], () => cluster.execCmd("true", labels(app), new ByteArrayOutputStream,
        new ByteArrayOutputStream, 10))
    }
  }

  /**
   * Checks the whole log, the last line and the last two lines. The log is then streamed into a
   * file until its 14 bytes have arrived (4 for one, 4 for two and 6 for three) or 10 seconds
   * pass.
   */
  @Test def logIsWholeTailedOrStreamed(): Unit = {
    val cluster = TestCluster()
    app(cluster, "log-app", command = "echo one; echo two; echo three").run(cluster)
    assertEquals("one\ntwo\nthree\n", cluster.getLogwithLabels(labels("log-app")))
    assertEquals("three\n", cluster.getLogwithLabels(labels("log-app"), fullLog = false, tailLines = 1))
    assertEquals("two\nthree\n", cluster.pods.getLog("log-app", None, Some(2)))
    val file = File.createTempFile("pod", ".log")
    val watch = cluster.watchPodLog("log-app", file)
    val deadline = System.currentTimeMillis + 10000
    while (file.length < 14 && System.currentTimeMillis < deadline) Thread.sleep(50)
    watch.close()
    assertEquals("one\ntwo\nthree\n", new String(Files.readAllBytes(file.toPath), "UTF-8"))
  }

  @Test def logOfAPendingOrMissingPod(): Unit = {
    val cluster = TestCluster()
    pendingApp(cluster, "log-pending").run(cluster)
    // A Pending Pod yields this message instead of a log or an error, while an app with no Pod at
    // all throws.
    assertEquals("pod log-pending is in Pending state", cluster.getLogwithLabels(labels("log-pending")))
    assertThrows(classOf[Exception], () => cluster.getLogwithLabels(labels("nobody")))
  }

  @Test def eventsOfTheAppsPodsAreReadClassifiedAndDeleted(): Unit = {
    val cluster = TestCluster()
    // byFirst selects by involved object name, so only the first Pod's four events match, while
    // getAllEvents by app label finds the 8 of both Pods. No match gives None, not an empty
    // result.
    val Array(first, second) = deploymentOfTwo(cluster, "ev-app")
    val byFirst = Map(cluster.objectName -> first)
    val messages = cluster.getEventsByFields(byFirst).get
    assertEquals(4, messages.length)
    assertTrue(messages.contains("Started container ev-app"))
    assertEquals(8, cluster.getAllEvents(labels("ev-app")).get.length)
    assertEquals(None, cluster.getEventsByFields(Map(cluster.objectName -> "nobody")))
    // The Scheduled message names the node, which is the single node getClusterInfo reports.
    assertEquals(Set[PodEvent](Scheduled(s"Successfully assigned $first to ${cluster.getClusterInfo().head.name}"),
      Pulled("Container image \"busybox\" already present on machine"), Created("Created container ev-app"),
      Started("Started container ev-app")), cluster.events.withFields(byFirst).map(PodEvent(_)).toSet)
    // Deleting by the first Pod's name leaves the second Pod's four events untouched.
    cluster.deleteEvents(byFirst)
    assertEquals(None, cluster.getEventsByFields(byFirst))
    assertEquals(4, cluster.getEventsByFields(Map(cluster.objectName -> second)).get.length)
  }

  /**
   * Two events whose last timestamps are in 2099, a second apart, so both are later than any the
   * server records itself. The one seen last, newer, must be the one returned.
   */
  @Test def latestEventIsTheOneLastSeen(): Unit = {
    val cluster = TestCluster()
    app(cluster, "latest").run(cluster)
    for ((message, second) <- Seq("older" -> "01", "newer" -> "02")) {
      cluster.getK8sClient().events().create(new EventBuilder().withNewMetadata().withName(s"latest.$message").endMetadata()
        .withNewInvolvedObject().withKind("Pod").withName("latest").endInvolvedObject()
        .withMessage(message).withLastTimestamp(s"2099-01-01T00:00:${second}Z").build())
    }
    assertEquals("newer", cluster.getLatestEvent(labels("latest")).get.getMessage)
  }

  @Test def watcherCallsBackOnlyForItsAppTag(): Unit = {
    val cluster = TestCluster()
    val received = new LinkedBlockingQueue[Event]()
    // The watcher keys on the app-name label, and the callback registered for watched must see
    // only that app's events.
    cluster.startEventWatcher(KubeConf.KubeAppName)
    cluster.registerToEventWatcher("watched", event => received.add(event))
    // The unwatched app runs first, so its events would arrive before the watched ones if the
    // filter let them through.
    app(cluster, "unwatched").run(cluster)
    app(cluster, "watched").run(cluster)
    // Each poll waits up to 10 seconds, and a timeout gives null, which fails the next line. After
    // the four events in server order, nothing more may arrive within half a second.
    val events = (1 to 4).map(_ => received.poll(10, TimeUnit.SECONDS))
    assertEquals(Seq("Scheduled", "Pulled", "Created", "Started"), events.map(_.getReason))
    assertTrue(events.forall(_.getInvolvedObject.getName == "watched"))
    assertNull(received.poll(500, TimeUnit.MILLISECONDS))
  }

  /**
   * Two running Pods ask for 500m CPU and 512Mi each, and a Pending Pod asks for 2 CPUs and 1Gi.
   * The sums leave out the Pending Pod, so requests and limits come to 1.0 CPU and 1.0Gi and
   * allocated pods to 2.0. capacity.cpu is the host's processor count with two decimals, and
   * capacity.pods is the server's 110.
   */
  @Test def clusterInfoSumsTheRunningPodsOnEachNode(): Unit = {
    val cluster = TestCluster()
    for (name <- Seq("node-a", "node-b")) {
      val run = app(cluster, name)
      run.conf.withResources("cpu:500m,memory:512Mi")
      run.run(cluster)
    }
    val pending = pendingApp(cluster, "node-pending")
    pending.conf.withResources("cpu:2,memory:1Gi")
    pending.run(cluster)
    val Array(node) = cluster.getClusterInfo()
    assertEquals(NodeReady, node.status)
    assertEquals(node.name, node.labels("kubernetes.io/hostname"))
    assertEquals("linux", node.nodeSystemInfo.getOperatingSystem)
    assertEquals("%.2f".format(Runtime.getRuntime.availableProcessors.toDouble), node.resourceInfo("capacity.cpu"))
    assertTrue(node.resourceInfo("allocatable.memory").endsWith("Gi"))
    assertEquals(List("110", "1.0", "1.0", "1.0Gi", "1.0Gi", "2.0"), List("capacity.pods", "requests.cpu", "limits.cpu",
      "requests.memory", "limits.memory", "allocated.pods").map(node.resourceInfo))
  }

  /**
   * A PVC created directly is found by name; an unknown name gives None.
   */
  @Test def pvcIsLookedUpByName(): Unit = {
    val cluster = TestCluster()
    cluster.getK8sClient().persistentVolumeClaims().createNew().withNewMetadata().withName("data").endMetadata().done()
    assertEquals("data", cluster.getPvcWithName("data").get.getMetadata.getName)
    assertEquals(None, cluster.getPvcWithName("none"))
  }

  /**
   * Checks the generic helpers on pods, events and deployments: withName gives an Option,
   * withLabels and withFields give arrays, and delete takes the objects found. Events carry their
   * Pod's labels on this server, so labels find all 8, and deleting the first Pod's 4 leaves 4.
   */
  @Test def resourcesAreFoundByNameLabelsAndFieldsAndDeleted(): Unit = {
    val cluster = TestCluster()
    val pods = deploymentOfTwo(cluster, "look")
    assertEquals(Some("look"), cluster.deployments.withName("look").map(_.getMetadata.getName))
    assertEquals(None, cluster.deployments.withName("none"))
    assertEquals(None, cluster.pods.withName("none"))
    val events = cluster.events.withFields(Map(cluster.objectName -> pods(0)))
    assertEquals(4, events.length)
    assertTrue(cluster.events.withName(events(0).getMetadata.getName).isDefined)
    assertEquals(8, cluster.events.withLabels(labels("look")).length)
    cluster.events.delete(events: _*)
    assertEquals(4, cluster.events.withLabels(labels("look")).length)
    cluster.pods.delete(cluster.pods.withLabels(labels("look")): _*)
    assertTrue(cluster.pods.withLabels(labels("look")).isEmpty)
    cluster.deployments.delete(cluster.deployments.withLabels(labels("look")): _*)
    assertEquals(None, cluster.deployments.withName("look"))
  }
}
