/*
 * Turns a Kubernetes pod Event into a closed set of Scala case types, keyed on the event's reason
 * string. The companion's apply picks the subtype and keeps only the message. Each subtype fixes
 * its own reason, so callers can pattern-match instead of comparing strings.
 */
package io.zennenex.aip.commons.kubernetes

import io.fabric8.kubernetes.api.model.Event

object PodEvent {

  /**
   * Matching is exact and case-sensitive; for example, reason "Killing" or a null reason falls
   * through to Unknown.
   */
  def apply(aEvent: Event): PodEvent = aEvent.getReason match {
    case "FailedScheduling" => FailedScheduling(aEvent.getMessage)
    case "Scheduled" => Scheduled(aEvent.getMessage)
    case "Created" => Created(aEvent.getMessage)
    case "Started" => Started(aEvent.getMessage)
    case "Pulling" => Pulling(aEvent.getMessage)
    case "Pulled" => Pulled(aEvent.getMessage)
    case _ => Unknown(aEvent.getMessage)
  }

}

sealed abstract class PodEvent(val reason: String, val message: String) {
}

case class FailedScheduling(override val message: String) extends PodEvent(reason = "FailedScheduling", message = message)

case class Scheduled(override val message: String) extends PodEvent(reason = "Scheduled", message = message)

case class Created(override val message: String) extends PodEvent(reason = "Created", message = message)

case class Started(override val message: String) extends PodEvent(reason = "Started", message = message)

case class Pulling(override val message: String) extends PodEvent(reason = "Pulling", message = message)

case class Pulled(override val message: String) extends PodEvent(reason = "Pulled", message = message)

/**
 * The incoming reason is dropped here, so all unmatched events report the same fixed reason.
 */
case class Unknown(override val message: String) extends PodEvent(reason = "unexpected situation", message = message)

/**
 * apply never returns this; only code elsewhere can produce it.
 */
case object NoEvents extends PodEvent(reason = "NoEvents", message = "pod has no events")
