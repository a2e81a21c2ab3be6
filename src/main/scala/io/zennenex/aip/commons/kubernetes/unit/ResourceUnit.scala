/*
 * Unit suffixes of quantity strings, each with a rate that scales a number into thousandths of a
 * base unit, so "500m" and "0.5" both come to 500.
 */
package io.zennenex.aip.commons.kubernetes.unit

object ResourceUnit extends Enumeration {

  case class Val(name: String, rate: Double) extends super.Val

  import scala.language.implicitConversions

  /**
   * Casts an enumeration value to Val so its name and rate can be read; every value declared here
   * is a Val.
   */
  implicit def valueToResourceUnitVal(x: Value): Val = x.asInstanceOf[Val]

  val SM: Val = new Val(name = "m", rate = 1)
  val NIL: Val = new Val(name = "", rate = 1000)
  val SK: Val = new Val(name = "k", rate = 1000 * 1000)
  val B: Val = new Val(name = "B", rate = 1000)
  val Bi: Val = new Val(name = "Bi", rate = 1024)
  val K: Val = new Val(name = "K", rate = 1000 * 1000)
  val Ki: Val = new Val(name = "Ki", rate = 1024 * 1024)
  val M: Val = new Val(name = "M", rate = 1000 * 1000 * 1000)
  val Mi: Val = new Val(name = "Mi", rate = 1024 * 1024 * 1024)
  /**
   * The Double last factor keeps the product, 1e12, from overflowing Int.
   */
  val G: Val = new Val(name = "G", rate = 1000 * 1000 * 1000 * 1000.toDouble)
  val Gi: Val = new Val(name = "Gi", rate = 1024 * 1024 * 1024 * 1024.toDouble)
  val T: Val = new Val(name = "T", rate = 1000.toDouble * 1000 * 1000 * 1000 * 1000)
  val Ti: Val = new Val(name = "Ti", rate = 1024.toDouble * 1024 * 1024 * 1024 * 1024)

}
