/*
 * Groups API version strings and resource names; V5 and V9 override only apps and gpu.
 */
package io.zennenex.aip.commons.kubernetes

trait Version {
  val v = "v1"
  val meta = "meta/v1"
  val batch = "batch/v1"
  val apps: String = "apps/v1beta1"
  val autoscaling = "autoscaling/v1"
  val coreosMonitor = "monitoring.coreos.com/v1"
  val gpu: String = "alpha.kubernetes.io/nvidia-gpu"
  val sharedGpu = "zennenex.io/gpu-mem"
}
