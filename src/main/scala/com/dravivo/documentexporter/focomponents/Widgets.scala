package com.dravivo.documentexporter.focomponents

import java.io.{ByteArrayInputStream, InputStream}

import com.dravivo.basis.component.LocalComponent
import com.dravivo.documentexporter.documents.FOBasedDocument
import com.dravivo.documentexporter.model.documenttemplates._
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.util.paths.AttributePath
import org.w3c.dom.{Document, Element}

import scala.jdk.CollectionConverters._

/** A widget rendered into one fo:block that carries the widget's style. */
abstract class BlockWidget(component: LocalComponent, document: FOBasedDocument, widget: ModelWidget)
  extends WidgetRepresentator(component, document) {

  /** A new fo:block with the widget's style; preset properties come first, so the style overrides them. */
  protected def block(preset: (String, String)*): Element = {
    val block = xmlDocument.createElement("fo:block")
    preset.foreach { case (name, value) => block.setAttribute(name, value) }
    addCSSStyleToFOElement(block, rewriteCSSAttribute(widget.style.styleAsString, widget.name), widget.name)
    setBlockProperties(block)
    block
  }

  /** The element in a block of the widget, or null without one. */
  protected def inBlock(element: Element): Element = Option(element).map { e => val b = block(); b.appendChild(e); b }.orNull

  /** An fo:external-graphic of the image (null without image data), width and height in pixels (0: the image's own). */
  protected def graphic(image: InputStream, format: String, width: Int, height: Int): Element =
    Option(WidgetRepresentator.getImageSource(image, format)).filter(_.nonEmpty).map { source =>
      val graphic = xmlDocument.createElement("fo:external-graphic")
      graphic.setAttribute("src", source)
      if (width != 0 || height != 0) setImageSize(graphic, height, width)
      graphic
    }.orNull
}

class StaticLabel(component: LocalComponent, document: FOBasedDocument, widget: ModelWidget) extends BlockWidget(component, document, widget) {
  override def generateFO(): Element = {
    val label = block()
    setLineFeedTreatment(label)
    label.setTextContent(getDocumentTemplateRepresentator.getLanguageDependentContent(widget.asInstanceOf[ModelStaticLabel].caption))
    label
  }
}

class FormTitle(component: LocalComponent, document: FOBasedDocument, widget: ModelWidget) extends BlockWidget(component, document, widget) {
  override def generateFO(): Element = {
    val title = block("font-size" -> "18pt", "font-weight" -> "bold", "space-after" -> "6pt")
    title.setTextContent(getDocumentTemplateRepresentator.getLanguageDependentContent(widget.asInstanceOf[ModelTitle].caption))
    title
  }
}

/** The formatted value of the label's attribute; empty without an object. */
class DynamicLabel(component: LocalComponent, document: FOBasedDocument, widget: ModelWidget, contextObjectId: java.lang.Long)
  extends BlockWidget(component, document, widget) {
  override def generateFO(): Element = {
    val label = widget.asInstanceOf[ModelDynamicLabel]
    val value = block()
    setLineFeedTreatment(value)
    Option(getDocumentTemplateRepresentator.getDocumentDataCache.getDynamicLabelObject(contextObjectId, label)).foreach { o =>
      value.setTextContent(getFormattedTextContent(o.getMember(context, AttributePath(label.attributePath).attributeName), label.formattingInfo))
    }
    value
  }
}

class PageBreak(component: LocalComponent, document: FOBasedDocument, widget: ModelWidget) extends BlockWidget(component, document, widget) {
  override def generateFO(): Element = block("break-after" -> "page")
}

class LineBreak(component: LocalComponent, document: FOBasedDocument, widget: ModelWidget) extends BlockWidget(component, document, widget) {
  override def generateFO(): Element = {
    val line = block()
    setLineFeedTreatment(line)
    line.setTextContent("\n")
    line
  }
}

/** An image of the model; nothing when the model has no image of that name. */
class StaticImage(component: LocalComponent, document: FOBasedDocument, widget: ModelWidget) extends BlockWidget(component, document, widget) {
  override def generateFO(): Element = {
    val viewer = widget.asInstanceOf[ModelStaticImageViewer]
    Option(getDocumentTemplateRepresentator.getImages.get(viewer.image)).map { image =>
      inBlock(graphic(new ByteArrayInputStream(image.imageData), image.format, viewer.width, viewer.height))
    }.orNull
  }
}

/** The contents of the image object the path leads to (its format by its name's extension), else the default image. */
class DynamicImage(component: LocalComponent, document: FOBasedDocument, widget: ModelWidget, contextObjectId: java.lang.Long)
  extends BlockWidget(component, document, widget) {
  override def generateFO(): Element = {
    val viewer = widget.asInstanceOf[ModelDynamicImageViewer]
    val (image, format) = Option(getDocumentTemplateRepresentator.getDocumentDataCache.getDynamicImageObject(contextObjectId, viewer)) match {
      case Some(o) => (core.getFileDocumentContent(context, o),
        Option(o.getValue[String](context, "Name")).filter(_.contains('.')).map(_.split('.').last).getOrElse("png"))
      case None => Option(getDocumentTemplateRepresentator.getImages.get(viewer.defaultImage))
        .map(i => (new ByteArrayInputStream(i.imageData), i.format)).getOrElse((null, "png"))
    }
    inBlock(graphic(image, format, viewer.width, viewer.height))
  }
}

/** A layout table: a row each of the model's rows, each cell holding its widget. */
class Table(component: LocalComponent, document: FOBasedDocument, widget: ModelWidget, contextObjectId: java.lang.Long)
  extends BlockWidget(component, document, widget) {
  override def generateFO(): Element = {
    val model = widget.asInstanceOf[ModelTable]
    val table = Table.setupTable(xmlDocument, model.weights.map(Integer.valueOf).asJava)
    val body = xmlDocument.createElement("fo:table-body")
    model.rows.foreach { row =>
      Table.row(xmlDocument, body, row.cells) { (cell, block) =>
        if (cell.colSpan > 1) block.getParentNode.asInstanceOf[Element].setAttribute("number-columns-spanned", cell.colSpan.toString)
        addCSSStyleToFOElement(block.getParentNode.asInstanceOf[Element], rewriteCSSAttribute(cell.style.styleAsString, model.name), model.name)
        cell.widget.flatMap(w => Option(getDocumentTemplateRepresentator.render(w, contextObjectId))).foreach(block.appendChild)
      }
    }
    table.appendChild(body)
    inBlock(table)
  }
}

object Table {
  /** An fo:table of the page's full width with a column per weight, each as wide as its share of the weights. */
  def setupTable(xmlDocument: Document, weights: java.util.List[Integer]): Element = {
    val table = xmlDocument.createElement("fo:table")
    table.setAttribute("table-layout", "fixed")
    table.setAttribute("width", "100%")
    weights.asScala.foreach { weight =>
      val column = xmlDocument.createElement("fo:table-column")
      column.setAttribute("column-width", s"proportional-column-width($weight)")
      table.appendChild(column)
    }
    table
  }

  /** Appends a row to the body with a cell per item, each cell's block filled by fill. */
  private[focomponents] def row[T](xmlDocument: Document, body: Element, items: Seq[T])(fill: (T, Element) => Unit): Unit = {
    val row = xmlDocument.createElement("fo:table-row")
    items.foreach { item =>
      val cell = xmlDocument.createElement("fo:table-cell")
      val block = xmlDocument.createElement("fo:block")
      cell.appendChild(block)
      row.appendChild(cell)
      fill(item, block)
    }
    body.appendChild(row)
  }
}

/** The grid's objects, numberOfColumns to a row, each shown by the grid's widget with the object as its context. */
class TemplateGrid(component: LocalComponent, document: FOBasedDocument, widget: ModelWidget, contextObjectId: java.lang.Long)
  extends BlockWidget(component, document, widget) {
  override def generateFO(): Element = {
    val grid = widget.asInstanceOf[ModelTemplateGrid]
    val objects: Seq[IDravivoObject] = getDocumentTemplateRepresentator.getDocumentDataCache.getGridObjects(contextObjectId, grid).asScala.toSeq
    if (objects.isEmpty || grid.contents.widget.isEmpty) null
    else {
      val table = Table.setupTable(xmlDocument, List.fill(grid.numberOfColumns)(Integer.valueOf(1)).asJava)
      val body = xmlDocument.createElement("fo:table-body")
      objects.grouped(grid.numberOfColumns).foreach { row =>
        Table.row(xmlDocument, body, row) { (o, block) =>
          Option(getDocumentTemplateRepresentator.render(grid.contents.widget.get, o.getId.toLong)).foreach(block.appendChild)
        }
      }
      table.appendChild(body)
      inBlock(table)
    }
  }
}
