/*
 * Version that restates the trait's default apps group and GPU resource name.
 */
package io.zennenex.aip.commons.kubernetes

case object V5 extends Version {
  override val apps: String = "apps/v1beta1"
  override val gpu: String = "alpha.kubernetes.io/nvidia-gpu"
}
