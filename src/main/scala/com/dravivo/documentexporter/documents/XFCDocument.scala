package com.dravivo.documentexporter.documents

import com.dravivo.documentexporter.DocumentGenerator
import com.dravivo.documentexporter.DocumentGenerator.DocType
import org.apache.xmlgraphics.util.MimeConstants
import org.w3c.dom.Document

/**
 * A word processor document (DOC, DOCX, RTF or ODT) from the XSL-FO: RTF rendered by Apache FOP; the others by the
 * FO converter (stubs/foconverter: a stand-in, no served package converts XSL-FO to them).
 */
class XFCDocument(docType: DocType) extends FOBasedDocument(docType) {
  override protected def render(fo: Document): Array[Byte] = {
    val logger = DocumentGenerator.getInstance.getLogManager.getLogNode(DocumentGenerator.DOCUMENT_EXPORTER)
    if (docType == DocType.RTF) FOBasedDocument.renderWithFop(fo, MimeConstants.MIME_RTF, logger)
    else foconverter.FOConverter.convert(fo, docType.name, logger)
  }
}
