/*
 * Defines one shared constant, the string "Metrics", in an object.
 */
package com.dravivo.metrics.logger

object Constants {
  val MetricsLogNodeName = "Metrics"
}
