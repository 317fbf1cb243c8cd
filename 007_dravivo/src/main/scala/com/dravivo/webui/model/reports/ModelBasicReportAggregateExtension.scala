/*
 * Exposes a per-column list of Scala Booleans as boxed java.lang.Boolean values, derived from the
 * single abstract getter.
 */
package com.dravivo.webui.model.reports

import scala.jdk.CollectionConverters.{BufferHasAsJava, ListHasAsScala}

import java.util

trait ModelBasicReportAggregateExtension {
  def getApplicablePerColumn: util.List[Boolean]

  // Same values as getApplicablePerColumn, boxed as java.lang.Boolean
  def getApplicablePerColumnAsJavaBools: util.List[java.lang.Boolean] = {
    // The map builds a new buffer, so later changes to the source list are not reflected.
    getApplicablePerColumn.asScala.map { scalaBool => scalaBool: java.lang.Boolean }.asJava
  }
}
