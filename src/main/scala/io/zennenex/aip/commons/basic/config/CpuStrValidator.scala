package io.zennenex.aip.commons.basic.config

/**
 * Reads a Kubernetes CPU quantity as cores: "2" is 2.0, "1.5" is 1.5 and "250m" is 0.25.
 */
object CpuStrValidator {

  def parse(cpu: String): Double = {
    val value = cpu.trim
    if (value.endsWith("m")) value.dropRight(1).toDouble / 1000 else value.toDouble
  }
}
