/*
 * Turns the XSL-FO DOM into a separate XHTML DOM and serializes it with the XHTML 1.0 Strict
 * doctype. render builds the html, head and body skeleton, then walks each page sequence.
 * convertChildren copies the content recursively, mapping elements through Tags, while
 * convertAttributes turns FO attributes into XHTML attributes or one list of style declarations,
 * using columnWeights for proportional column widths. Elements are matched by local name, which
 * relies on exportToInputStream having moved the FO elements into the FO namespace before render
 * is called.
 */
package com.dravivo.documentexporter.documents

import java.io.ByteArrayOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import javax.xml.transform.{OutputKeys, TransformerFactory}

import com.dravivo.documentexporter.DocumentGenerator.DocType
import org.w3c.dom.{Attr, Document, Element, Node, Text}

/**
 * An XHTML document from the same XSL-FO: each page sequence a div (header, body, footer in order), blocks as divs,
 * inlines as spans, tables as tables, external graphics as images; the FO properties that CSS shares become the
 * elements' styles.
 */
class XHTMLDocument extends FOBasedDocument(DocType.HTML) {

  /**
   * The output document of this instance; every element built here comes from it, so content from
   * the FO document is recreated rather than moved.
   */
  private val html: Document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()

  override protected def render(fo: Document): Array[Byte] = {
    val root = element("html")
    val head = append(root, element("head"))
    // The title text is the template name; exportToInputStream sets the representator before
    // render runs.
    append(head, element("title")).setTextContent(getDocumentTemplateRepresentator.getDocumentTemplateName)
    val body = append(root, element("body"))
    children(fo.getDocumentElement).collect { case e: Element if e.getLocalName == "page-sequence" => e }.foreach { sequence =>
      val page = append(body, element("div"))
      // A part whose flow-name is none of the three, or absent (getAttribute gives ""), has index
      // -1 and sorts before the header; sortBy is stable, so equal parts keep their document
      // order.
      val parts = children(sequence).collect { case e: Element => e }
      // the header (xsl-region-before), the body, then the footer (xsl-region-after)
      parts.sortBy(part => Seq("xsl-region-before", "xsl-region-body", "xsl-region-after").indexOf(part.getAttribute("flow-name")))
        .foreach(part => convertChildren(part, append(page, element("div"))))
    }
    html.appendChild(root)
    val out = new ByteArrayOutputStream()
    val transformer = TransformerFactory.newInstance().newTransformer()
    // Setting both doctype properties makes the identity transform write a DOCTYPE declaration
    // ahead of the html root.
    transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "-//W3C//DTD XHTML 1.0 Strict//EN")
    transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd")
    transformer.transform(new DOMSource(html), new StreamResult(out))
    out.toByteArray
  }

  private def element(name: String): Element = html.createElementNS(XHTMLDocument.Namespace, name)

  private def append(parent: Element, child: Element): Element = { parent.appendChild(child); child }

  private def children(node: Node): Seq[Node] = (0 until node.getChildNodes.getLength).map(node.getChildNodes.item)

  private def convertChildren(from: Element, to: Element): Unit = children(from).foreach {
    // A DOM node can't be appended into another document, so the text is copied into a new text
    // node; CDATA sections are Text too and come through here.
    case text: Text => to.appendChild(html.createTextNode(text.getData))
    // An FO element with no entry in Tags is dropped together with all its descendants, text
    // included.
    case child: Element => XHTMLDocument.Tags.get(child.getLocalName).foreach { tag =>
      val converted = append(to, element(tag))
      convertAttributes(child, converted)
      convertChildren(child, converted)
    }
    // Comments and processing instructions are dropped.
    case _ =>
  }

  private def convertAttributes(from: Element, to: Element): Unit = {
    val attributes = (0 until from.getAttributes.getLength).map(from.getAttributes.item(_).asInstanceOf[Attr])
    // Cases that set an attribute on the target return None; the rest yield one CSS declaration.
    // The first matching case wins, so column-width, the content sizes and the spaces are renamed
    // before the generic pass-through below.
    val style = attributes.flatMap(attribute => (attribute.getName, attribute.getValue) match {
      // "url('logo.png')" becomes "logo.png"; a bare value is kept unchanged.
      case ("src", value) => to.setAttribute("src", value.stripPrefix("url(").stripSuffix(")").stripPrefix("'").stripSuffix("'")); None
      case ("id", value) => to.setAttribute("id", value); None
      case ("number-columns-spanned", value) => to.setAttribute("colspan", value); None
      // With columns proportional-column-width(1) and proportional-column-width(3), columnWeights
      // gives 4.0, so the first becomes "width: 25.0%" and the second "width: 75.0%".
      case ("column-width", XHTMLDocument.Proportional(weight)) => Some(s"width: ${100 * weight.toDouble / columnWeights(from)}%")
      case ("column-width", value) => Some(s"width: $value")
      case ("content-width", value) => Some(s"width: $value")
      case ("content-height", value) => Some(s"height: $value")
      case ("space-before", value) => Some(s"margin-top: $value")
      case ("space-after", value) => Some(s"margin-bottom: $value")
      case ("linefeed-treatment", "preserve") => Some("white-space: pre-wrap")
      case ("break-before", "page") => Some("page-break-before: always")
      case ("break-after", "page") => Some("page-break-after: always")
      // A name starting with a listed prefix keeps its name and value, e.g. font-size="12pt" gives
      // "font-size: 12pt"; dotted FO component names such as space-before.optimum are left out.
      case (name, value) if XHTMLDocument.CSSProperties.exists(name.startsWith) && !name.contains('.') => Some(s"$name: $value")
      case _ => None
    })
    // Declarations are joined by "; "; when there are none, no style attribute is set.
    if (style.nonEmpty) to.setAttribute("style", style.mkString("; "))
  }

  /** The sum of the proportional widths of the columns of the column's table. */
  private def columnWeights(column: Element): Double = children(column.getParentNode).collect {
    // Sums over every sibling element of the column; siblings such as fo:table-body have no
    // column-width, so getAttribute gives "" and they count as 0.
    case c: Element => c.getAttribute("column-width") match { case XHTMLDocument.Proportional(weight) => weight.toDouble; case _ => 0.0 }
  }.sum
}

object XHTMLDocument {
  val Namespace = "http://www.w3.org/1999/xhtml"

  /** The XHTML element of each FO element that shows content (others, such as fo:layout-master-set, are left out). */
  private val Tags = Map("block" -> "div", "inline" -> "span", "table" -> "table", "table-column" -> "col",
    "table-header" -> "thead", "table-body" -> "tbody", "table-row" -> "tr", "table-cell" -> "td", "external-graphic" -> "img")

  /** The FO properties (and families of them) that CSS shares. */
  private val CSSProperties = Seq("font", "color", "background", "text-", "padding", "margin", "border", "vertical-align",
    "width", "height", "line-height", "letter-spacing")

  /**
   * Used as a pattern, it must match the whole attribute value and captures an integer or decimal
   * weight: "proportional-column-width(2.5)" gives "2.5".
   */
  private val Proportional = """proportional-column-width\((\d+(?:\.\d+)?)\)""".r
}
