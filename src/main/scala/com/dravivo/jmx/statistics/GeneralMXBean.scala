package com.dravivo.jmx.statistics

/** General figures of the loaded model, as JMX attributes. */
trait GeneralMXBean {
  def getNumberOfEntities: Int
  def getLanguages: Array[String]
}

class GeneralMXBeanImpl(numberOfEntities: Int, languages: List[String]) extends GeneralMXBean {
  override def getNumberOfEntities: Int = numberOfEntities
  override def getLanguages: Array[String] = languages.toArray
}
