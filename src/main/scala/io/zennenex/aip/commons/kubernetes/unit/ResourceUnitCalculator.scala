package io.zennenex.aip.commons.kubernetes.unit

object ResourceUnitCalculator {
  // Splits a quantity such as "512Mi" between the number and its unit suffix
  val PATTERN = "(?<=\\d)\\s*(?=[a-zA-Z])"

  def getResource(value: String): Double = {
    if (value == null) {
      return 0.0
    }
    val numAndUnit = value.split(PATTERN)
    val num = numAndUnit(0).toDouble
    val unit = if (numAndUnit.length >= 2) numAndUnit(1) else ""
    // An unknown suffix throws NoSuchElementException; "512Mi" gives 512 times 1024³.
    val rate = ResourceUnit.values.find(_.name == unit).get.rate
    num * rate
  }
}
