package com.dravivo.documentexporter.documents

import com.dravivo.documentexporter.DocumentGenerator.DocType
import com.dravivo.logging.ILogNode
import org.apache.xmlgraphics.util.MimeConstants
import org.w3c.dom.Document

/** A PDF document, rendered from the XSL-FO by Apache FOP; FOP's warnings go to the logger. */
class PDFDocument(logger: ILogNode) extends FOBasedDocument(DocType.PDF) {
  override protected def render(fo: Document): Array[Byte] = FOBasedDocument.renderWithFop(fo, MimeConstants.MIME_PDF, logger)
}
