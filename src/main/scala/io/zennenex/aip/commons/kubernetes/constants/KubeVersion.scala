/*
 * Holds the apiVersion strings for core and batch Kubernetes objects.
 */
package io.zennenex.aip.commons.kubernetes.constants

object KubeVersion {

    final val v1 = "v1"
    final val batchV1 = "batch/v1"
}
