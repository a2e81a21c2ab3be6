/*
 * Describes an HTTP GET probe by path, port and scheme.
 */
package io.zennenex.aip.commons.kubernetes

case class HTTPGetAction(path: String, port: Int, scheme: String) extends ProbeAction {
  val action = "httpGet"
}
