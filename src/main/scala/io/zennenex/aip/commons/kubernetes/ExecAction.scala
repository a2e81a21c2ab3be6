package io.zennenex.aip.commons.kubernetes

/**
 * Holds the command as one string; the probe runs its words, split on white space, as the
 * argument list.
 */
case class ExecAction(command: String) extends ProbeAction {
  val action = "exec"
}
