/*
 * Puts an Axiom container behind a closable interface that exposes the container and can turn its
 * contents into a StoredByteArrayInputStream; XmlElement does this for a single OMElement.
 */
package com.dravivo.integration.exporter.xml

import com.dravivo.integration.model.stream.StoredByteArrayInputStream
import com.dravivo.integration.util.StringUtil._
import org.apache.axiom.om._

trait XmlContainer extends AutoCloseable {
  def element: OMContainer
  def toInputStream: StoredByteArrayInputStream
}

case class XmlElement(container: OMElement) extends XmlContainer {
  override def element: OMContainer = container

  /**
   * Built from toString, so it shares the consuming serialization; call it once per element.
   */
  override def toInputStream: StoredByteArrayInputStream = toString.toInputStream

  // Serializes the element, consuming its underlying stream
  override def toString(): String = container.toStringWithConsume

  /**
   * Closing does nothing for a single element.
   */
  override def close(): Unit = {}
}
