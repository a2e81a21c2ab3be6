package io.zennenex.aip.commons.kubernetes.enum

/**
 * Holds a Kubernetes dnsPolicy value, whose spelling must match the API exactly.
 */
case class PodDnsPolicy(name: String)

object PodDnsPolicy extends Serializable {

    val Default = PodRestartPolicy("Default")
    val ClusterFirst = PodRestartPolicy("ClusterFirst")
    val ClusterFirstWithHostNet = PodRestartPolicy("ClusterFirstWithHostNet")
    val None = PodRestartPolicy("None")
}
