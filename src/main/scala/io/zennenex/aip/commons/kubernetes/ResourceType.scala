/*
 * Case objects for the deployment, job and pod kinds each take their name from the matching
 * K8sResourceType entry; roles collects all three.
 */
package io.zennenex.aip.commons.kubernetes

import io.zennenex.aip.commons.kubernetes.enum.K8sResourceType

trait ResourceType {
  val name: String
}

case object K8sDeployment extends ResourceType {
  val name: String = K8sResourceType.deployment.name
}

case object K8sJob extends ResourceType {
  val name: String = K8sResourceType.job.name
}

case object K8sPod extends ResourceType {
  val name: String = K8sResourceType.pod.name
}

object ResourceType {
  val roles = Array(K8sDeployment, K8sJob, K8sPod)
}
