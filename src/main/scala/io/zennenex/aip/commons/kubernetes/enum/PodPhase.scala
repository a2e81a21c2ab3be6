/*
 * Named pod phases; case-class equality compares the name, so PodPhase("Running") equals Running.
 */
package io.zennenex.aip.commons.kubernetes.`enum`

case class PodPhase(name: String)

object PodPhase {

  val Pending = PodPhase("Pending")

  val Running = PodPhase("Running")

  val Succeeded = PodPhase("Succeeded")

  val Failed = PodPhase("Failed")

  val Unknown = PodPhase("Unknown")

}
