package io.zennenex.aip.commons.kubernetes

/**
 * Holds the command as one string, not as an argument list.
 */
case class ExecAction(command: String) extends ProbeAction {
  val action = "exec"
}
