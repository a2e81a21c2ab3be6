/*
 * Holds a node's name, status, labels, creation timestamp, fabric8 system info and string-keyed
 * resource entries in one case class.
 */
package io.zennenex.aip.commons.kubernetes

import io.fabric8.kubernetes.api.model.NodeSystemInfo

case class NodeInfo(name: String,
                    status: NodeStatus,
                    labels: Map[String, String],
                    creationTimestamp: String,
                    nodeSystemInfo: NodeSystemInfo,
                    resourceInfo: Map[String, String])
