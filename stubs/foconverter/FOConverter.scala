/*
 * STAND-IN, not a converter: an XSL-FO to DOC/DOCX/ODT converter, which no package served here provides. It writes
 * the document as RTF (rendered by Apache FOP), whatever the format asked; Word and LibreOffice open RTF, but a
 * ".docx" or ".odt" file so written holds RTF, not OOXML or ODF.
 */
package foconverter

import com.dravivo.documentexporter.documents.FOBasedDocument
import com.dravivo.logging.ILogNode
import org.apache.xmlgraphics.util.MimeConstants
import org.w3c.dom.Document

object FOConverter {
  /** The document of the XSL-FO in the format ("DOC", "DOCX", "ODT"): RTF, see above. */
  def convert(fo: Document, format: String, logger: ILogNode): Array[Byte] = {
    logger.warn(s"No converter to $format is installed: the document is written as RTF.")
    FOBasedDocument.renderWithFop(fo, MimeConstants.MIME_RTF, logger)
  }
}
