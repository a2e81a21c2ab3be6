/*
 * Named pod restart policies; case-class equality means PodRestartPolicy("Never") equals Never.
 */
package io.zennenex.aip.commons.kubernetes.`enum`

case class PodRestartPolicy(name: String)

object PodRestartPolicy {

  val OnFailure = PodRestartPolicy("OnFailure")

  val Always = PodRestartPolicy("Always")

  val Never = PodRestartPolicy("Never")

}
