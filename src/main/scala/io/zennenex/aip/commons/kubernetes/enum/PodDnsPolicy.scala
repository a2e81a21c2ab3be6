/*
 * Wraps the four Kubernetes dnsPolicy names; after importing PodDnsPolicy._, None means this
 * member, not scala.None.
 */
package io.zennenex.aip.commons.kubernetes.enum

case class PodDnsPolicy(name: String)

object PodDnsPolicy extends Serializable {

    val Default = PodDnsPolicy("Default")
    val ClusterFirst = PodDnsPolicy("ClusterFirst")
    val ClusterFirstWithHostNet = PodDnsPolicy("ClusterFirstWithHostNet")
    val None = PodDnsPolicy("None")
}
