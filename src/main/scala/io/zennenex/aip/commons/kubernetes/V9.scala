/*
 * Version that overrides the apps group to apps/v1 and renames the GPU resource.
 */
package io.zennenex.aip.commons.kubernetes

case object V9 extends Version {
  override val apps: String = "apps/v1"
  override val gpu: String = "nvidia.com/gpu"
}
