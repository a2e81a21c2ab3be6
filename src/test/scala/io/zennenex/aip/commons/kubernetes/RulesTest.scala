/*
 * Checks the parts that need no server: quantity parsing, the KubeConf builders that shape
 * resources, volumes and probes, and PodEvent's mapping from an event reason to a case class.
 */
package io.zennenex.aip.commons.kubernetes

import io.fabric8.kubernetes.api.model.EventBuilder
import io.zennenex.aip.commons.kubernetes.unit.ResourceUnitCalculator.getResource
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * The rules that need no cluster: quantities, KubeConf's builders and PodEvent's reasons.
 */
class RulesTest {

  /**
   * A def, so each use gets a new KubeConf.
   */
  private def conf = new KubeConf("echo hi", "busybox", "app", -1, "Never", "IfNotPresent", false, false, "ClusterFirst")

  /**
   * CPU comes out in thousandths of a core: 2 as 2000 and 500m as 500. Binary memory suffixes come
   * out as bytes times 1024, so 512Mi is 512·1024³. An unknown suffix throws
   * NoSuchElementException.
   */
  @Test def quantitiesAreReadInThousandths(): Unit = {
    assertEquals(2000.0, getResource("2"), 0)
    assertEquals(500.0, getResource("500m"), 0)
    assertEquals(512 * math.pow(1024, 3), getResource("512Mi"), 0)
    assertEquals(4 * math.pow(1024, 4), getResource("4Gi"), 0)
    assertThrows(classOf[NoSuchElementException], () => getResource("3Qx"))
  }

  /**
   * Each resource goes into limits and requests alike with its amount as written, and an
   * nvidia.com/gpu entry is what sets isUseGpu.
   */
  @Test def resourcesAreLimitsAndRequestsAndMarkGpu(): Unit = {
    val c = conf.withResources("cpu:2,memory:4Gi,nvidia.com/gpu:1")
    val req = c.getResourceBuilder.build()
    assertEquals(req.getLimits, req.getRequests)
    assertEquals(Map("cpu" -> "2", "memory" -> "4Gi", "nvidia.com/gpu" -> "1"),
      req.getLimits.asScala.mapValues(_.getAmount).toMap)
    assertTrue(c.isUseGpu)
    assertFalse(conf.withResources("cpu:1").isUseGpu)
  }

  @Test def eachHostPathVolumeHasItsMount(): Unit = {
    // Pairs are host:container, split on commas with the surrounding spaces dropped; the volume
    // name ties each hostPath to its mount.
    val c = conf.withK8sMountPath("/data:/mnt/data, /logs:/mnt/logs")
    val paths = c.getVolumes.map(v => v.getName -> v.getHostPath.getPath).toMap
    val mounts = c.getVolumeMounts.map(m => m.getName -> m.getMountPath).toMap
    assertEquals(Set("/data" -> "/mnt/data", "/logs" -> "/mnt/logs"), paths.keySet.map(n => paths(n) -> mounts(n)))
  }

  @Test def readinessProbesCarryTheirActionAndTimings(): Unit = {
    // The positional numbers are initial delay, period, timeout, success threshold and failure
    // threshold, in that order, and the exec command is split on spaces.
    val exec = conf.withReadinessProbe(5, 6, 7, 2, 4, ExecAction("ready.sh --quick")).getReadinessProbe.get
    assertEquals(List("ready.sh", "--quick"), exec.getExec.getCommand.asScala.toList)
    assertEquals(List(5, 6, 7, 2, 4), List(exec.getInitialDelaySeconds, exec.getPeriodSeconds,
      exec.getTimeoutSeconds, exec.getSuccessThreshold, exec.getFailureThreshold).map(_.intValue))
    // Without timings, an HTTP probe starts after 60 seconds.
    val http = conf.withReadinessProbe(action = HTTPGetAction("/health", 8080, "HTTP")).getReadinessProbe.get
    assertEquals(("/health", 8080, "HTTP", 60), (http.getHttpGet.getPath, http.getHttpGet.getPort.getIntVal.intValue,
      http.getHttpGet.getScheme, http.getInitialDelaySeconds.intValue))
    // An action that is neither exec nor HTTP GET throws.
    val other = new ProbeAction { val action = "tcpSocket" }
    assertThrows(classOf[Exception], () => conf.withReadinessProbe(action = other))
  }

  @Test def podEventsAreClassifiedByReason(): Unit = {
    // Each known reason maps to its case class with the message; any other reason, null included,
    // gives Unknown.
    def event(reason: String) = PodEvent(new EventBuilder().withReason(reason).withMessage("m").build())
    assertEquals(List(FailedScheduling("m"), Scheduled("m"), Created("m"), Started("m"), Pulling("m"), Pulled("m")),
      List("FailedScheduling", "Scheduled", "Created", "Started", "Pulling", "Pulled").map(event))
    assertEquals(Unknown("m"), event("BackOff"))
    assertEquals(Unknown("m"), event(null))
  }
}
