/*
 * Keeps a single annotation key as a final constant string.
 */
package io.zennenex.aip.commons.kubernetes.constants

object KubeAnnotationConstants {
    final val cniNetwork: String = "cni.networks"
}
