/*
 * Common supertype for probe actions; each one names its kind through action.
 */
package io.zennenex.aip.commons.kubernetes

trait ProbeAction {
  def action: String
}
