package com.dravivo.documentexporter.documents

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File, InputStream}
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.sax.SAXResult

import com.dravivo.core.CoreException
import com.dravivo.documentexporter.DocumentGenerator.DocType
import com.dravivo.documentexporter.focomponents.DocumentTemplateRepresentator
import com.dravivo.logging.ILogNode
import org.apache.fop.apps.FopFactory
import org.apache.fop.events.{Event, EventFormatter, EventListener}
import org.apache.fop.events.model.EventSeverity
import org.w3c.dom.{Document, Element}

/**
 * A document exported from a template: the template's representator writes the template as XSL-FO into the
 * document's XML (getXmlDocument), which the document then renders into its format.
 */
abstract class FOBasedDocument(docType: DocType) {
  private val xmlDocument: Document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
  private var representator: DocumentTemplateRepresentator = _

  def getXmlDocument: Document = xmlDocument

  def getDocType: DocType = docType

  def getDocumentTemplateRepresentator: DocumentTemplateRepresentator = representator

  /** Writes the template as XSL-FO and gives the rendered document. */
  @throws[CoreException]
  def exportToInputStream(representator: DocumentTemplateRepresentator): InputStream = {
    this.representator = representator
    xmlDocument.appendChild(representator.generate())
    FOBasedDocument.inFONamespace(xmlDocument.getDocumentElement)
    try new ByteArrayInputStream(render(xmlDocument))
    catch { case e: Exception => throw new CoreException(s"The document template '${representator.getDocumentTemplateName}' could not be rendered as $docType.", e) }
  }

  /** The document in its format, from the XSL-FO. */
  protected def render(fo: Document): Array[Byte]
}

object FOBasedDocument {
  val FONamespace = "http://www.w3.org/1999/XSL/Format"

  private lazy val fopFactory = FopFactory.newInstance(new File(".").toURI)

  /** The widgets create their elements by qualified name ("fo:block"): puts them into the FO namespace. */
  private def inFONamespace(element: Element): Unit = {
    val renamed = if (element.getNamespaceURI == null) element.getOwnerDocument.renameNode(element, FONamespace, element.getTagName) else element
    val children = renamed.getChildNodes
    (0 until children.getLength).map(children.item).collect { case child: Element => child }.foreach(inFONamespace)
  }

  /** Renders the XSL-FO with Apache FOP in the output format (MimeConstants), its warnings logged. */
  def renderWithFop(fo: Document, outputFormat: String, logger: ILogNode): Array[Byte] = {
    val out = new ByteArrayOutputStream()
    val userAgent = fopFactory.newFOUserAgent()
    userAgent.getEventBroadcaster.addEventListener(new EventListener {
      override def processEvent(event: Event): Unit =
        if (event.getSeverity == EventSeverity.INFO) logger.debug(EventFormatter.format(event)) else logger.warn(EventFormatter.format(event))
    })
    val fop = fopFactory.newFop(outputFormat, userAgent, out)
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(fo), new SAXResult(fop.getDefaultHandler))
    out.toByteArray
  }
}
