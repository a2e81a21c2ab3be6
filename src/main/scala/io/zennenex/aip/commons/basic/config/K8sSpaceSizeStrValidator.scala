package io.zennenex.aip.commons.basic.config

/**
 * Reads a Kubernetes memory or storage quantity as Gi: "16Gi" is 16, "512Mi" is 0.5 and
 * "16777216Ki" is 16. Plain bytes and the decimal suffixes k, M, G and T are read too.
 */
object K8sSpaceSizeStrValidator {

  private val Gi: Double = 1024.0 * 1024 * 1024

  private val bytesPerUnit: Map[String, Double] = Map(
    "" -> 1.0,
    "Ki" -> 1024.0, "Mi" -> 1024.0 * 1024, "Gi" -> Gi, "Ti" -> Gi * 1024,
    "k" -> 1e3, "M" -> 1e6, "G" -> 1e9, "T" -> 1e12)

  def parseToGi(size: String): Double = {
    val value = size.trim
    val unit = value.dropWhile(c => c.isDigit || c == '.')
    val rate = bytesPerUnit.getOrElse(unit, throw new IllegalArgumentException(s"Unknown size unit in $size"))
    value.dropRight(unit.length).toDouble * rate / Gi
  }
}
