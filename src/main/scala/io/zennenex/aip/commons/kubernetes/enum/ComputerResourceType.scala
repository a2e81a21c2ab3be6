/*
 * Wraps resource names in a case class, so equality compares the name only:
 * ComputerResourceType("gpu") equals the predefined gpu value.
 */
package io.zennenex.aip.commons.kubernetes.enum

case class ComputerResourceType(name: String)

object ComputerResourceType extends Serializable {
    val gpu = ComputerResourceType("gpu")
    val cpu = ComputerResourceType("cpu")
    val memory = ComputerResourceType("memory")
    val storage = ComputerResourceType("storage")
    val pods = ComputerResourceType("pods")
}
