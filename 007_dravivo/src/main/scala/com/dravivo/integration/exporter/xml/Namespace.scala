/*
 * Adapts a namespace URI and prefix pair to Axiom's OMNamespace, and builds one from a QName only
 * when that QName carries a namespace.
 */
package com.dravivo.integration.exporter.xml

import javax.xml.namespace.QName

import com.dravivo.integration.util.StringUtil._
import org.apache.axiom.om.OMNamespace

case class Namespace(uri: String, prefix: String) extends OMNamespace {
  override def getName(): String = uri

  override def getPrefix(): String = prefix

  override def getNamespaceURI(): String = uri

  /**
   * Compares against a raw URI and prefix rather than another object; comparing one Namespace with
   * another still uses case-class equality.
   */
  override def equals(uri: String, prefix: String): Boolean =
    uri == this.uri && prefix == this.prefix

}

object Namespace {
  def apply(qualifiedName: QName): Option[Namespace] =
    // A URI for which isNullOrEmpty holds gives None, so unqualified names get no namespace.
    if (qualifiedName.getNamespaceURI.isNullOrEmpty) None
    else Some(Namespace(qualifiedName.getNamespaceURI, qualifiedName.getPrefix))
}
