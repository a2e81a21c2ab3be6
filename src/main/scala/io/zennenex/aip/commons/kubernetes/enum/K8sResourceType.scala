/*
 * Names five object kinds as case-class values; the public constructor still allows other names,
 * and equality depends only on the string.
 */
package io.zennenex.aip.commons.kubernetes.enum

/**
 * @Description K8s实体类资源类型
 *
 */
case class K8sResourceType(name: String)

object K8sResourceType extends Serializable {
    val pod = K8sResourceType("pod")
    val job = K8sResourceType("job")
    val deployment = K8sResourceType("deployment")
    val volume = K8sResourceType("volume")
    val secret = K8sResourceType("secret")
}
