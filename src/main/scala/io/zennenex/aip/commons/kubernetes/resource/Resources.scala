/*
 * Shared contract for the resource wrappers: lookup by name or labels, and deletion.
 */
package io.zennenex.aip.commons.kubernetes.resource

trait Resources[T] {

  def withName(name: String): Option[T]

  def withLabels(labels: Map[String, String]): Array[T]

  def delete(item: T*)

}
