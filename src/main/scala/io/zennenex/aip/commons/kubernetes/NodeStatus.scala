/*
 * Models a Kubernetes node's readiness as a sealed set of three singleton cases, each carrying its
 * fixed status string.
 */
package io.zennenex.aip.commons.kubernetes

sealed trait NodeStatus {
  val status: String
}

case object NodeReady extends NodeStatus {
  override val status: String = "Ready"
}

case object NodeNotReady extends NodeStatus {
  override val status: String = "NotReady"
}

case object NodeUnknown extends NodeStatus {
  override val status: String = "Unknown"
}
