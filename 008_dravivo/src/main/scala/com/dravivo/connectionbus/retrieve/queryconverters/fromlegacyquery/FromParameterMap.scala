/*
 * Converts a ParameterMap into an immutable Scala map from parameter name to LegacyParameterValue.
 * apply reads the Java entry set through the private RichEntrySet implicit and treats a null map
 * as empty. Each ParameterValueInfo then becomes a Single, Collection or Range, chosen by its
 * parameter type.
 */
package com.dravivo.connectionbus.retrieve.queryconverters.fromlegacyquery

import java.util

import com.dravivo.connectionbus.retrieve.parameters.{ParameterMap, ParameterType, ParameterValueInfo}
import com.dravivo.datastorage.dependentqueries.LegacyParameterValue
import com.dravivo.datastorage.dependentqueries.LegacyParameterValue.{Collection, Range, Single}

import scala.jdk.CollectionConverters._
import scala.collection.immutable

object FromParameterMap {
  def apply(parameterMap: ParameterMap): immutable.Map[String, LegacyParameterValue] = {
    // mapValues on a view is lazy, so toMap is needed to get a strict map in which each value is
    // converted only once.
    Option(parameterMap).map(_.entrySet.asScalaMap).getOrElse(Map()).view.mapValues {
      parameterInfo => toLegacyParameterValue(parameterInfo)
    }.toMap
  }

  private implicit class RichEntrySet[A, B](entrySet: util.Set[util.Map.Entry[A, B]]) {
    def asScalaMap: immutable.Map[A, B] = {
      entrySet.asScala.map(e => e.getKey -> e.getValue).toMap
    }
  }

  private def toLegacyParameterValue(parameterInfo: ParameterValueInfo): Product with LegacyParameterValue with java.io.Serializable =
    parameterInfo.getParameterType match {
      case ParameterType.COMMON =>
        Single(parameterInfo.getValue)

      case ParameterType.COLLECTION =>
        Collection(parameterInfo.getCollectionValues.asScala.toList)

      case ParameterType.RANGE =>
        // Each bound is wrapped in Option separately, so a null bound becomes None while the other
        // bound is kept.
        Range(Option(parameterInfo.getRangeValue1), Option(parameterInfo.getRangeValue2))
    }
}
