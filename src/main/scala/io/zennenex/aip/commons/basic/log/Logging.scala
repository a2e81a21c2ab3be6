package io.zennenex.aip.commons.basic.log

import org.slf4j.{Logger, LoggerFactory}

/**
 * Mixes an slf4j logger named after the concrete class into whatever extends it.
 */
trait Logging {

  @transient private lazy val log: Logger = LoggerFactory.getLogger(getClass.getName.stripSuffix("$"))

  def logInfo(msg: String): Unit = log.info(msg)

  def logInfo(msg: String, e: Throwable): Unit = log.info(msg, e)

  def logError(msg: String, e: Throwable): Unit = log.error(msg, e)
}
