package com.dravivo.documentexporter.model.documenttemplates

import com.dravivo.model.projects.ModelDocument
import com.dravivo.model.texts.ModelText
import com.dravivo.modelstorage.ModelElementImpl
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression.SortDirection
import com.dravivo.webui.model.forms.ModelFormattingInfo

import scala.jdk.CollectionConverters._

/**
 * A document template of a module: the page (size in inches, margins, pixels per inch), its style, an optional header
 * and footer and its top-level widgets, which the document exporter renders to XSL-FO in this order.
 */
class ModelDocumentTemplate(
  val name: String,
  val style: ModelStyle,
  val pageWidth: Double,
  val pageHeight: Double,
  val ppi: Int,
  val marginTopInInch: Double,
  val marginBottomInInch: Double,
  val marginLeftInInch: Double,
  val marginRightInInch: Double,
  val showHeaderAndFooterOnFirstPage: Boolean,
  val header: Option[ModelHeader],
  val footer: Option[ModelFooter],
  val toplevels: List[ModelWidget]
) extends ModelDocument {
  override def getName: String = name
}

/** A style as CSS declarations, e.g. "font-size: 12pt; color: #333333". */
class ModelStyle(val styleAsString: String)

class ModelHeader(val widget: Option[ModelWidget], val topMargin: Double) extends ModelElementImpl

class ModelFooter(val widget: Option[ModelWidget], val bottomMargin: Double) extends ModelElementImpl

/** A widget of a template; its name also names the input parameter that may give its objects. */
abstract class ModelWidget(val name: String, val style: ModelStyle) extends ModelElementImpl

/** What a data view shows of its object. */
class ModelDataViewContents(val widget: Option[ModelWidget])

/** A widget showing one object: the input parameter of its name, or the object a microflow or the entity path gives. */
class ModelDataView(name: String, style: ModelStyle, val microflow: String, val entityPath: String, val contents: ModelDataViewContents)
  extends ModelWidget(name, style)

class ModelGridSortItem(val attributePath: String, val sortOrder: SortDirection)

class ModelGridSortBar(val sortItems: List[ModelGridSortItem])

/** A column of a data grid: its caption, the attribute path of its values, their format, its width (a weight). */
class ModelDataGridColumn(
  val caption: ModelText,
  val attributePath: String,
  val formattingInfo: ModelFormattingInfo,
  val width: Int,
  val style: ModelStyle,
  val oddRowsCell: ModelDataGridCell,
  val evenRowsCell: Option[ModelDataGridCell]
)

class ModelDataGridCell(val style: ModelStyle)

/** A table of objects (input parameter, microflow or entity path), a row each, in columns. */
class ModelDataGrid(
  name: String,
  style: ModelStyle,
  val microflow: String,
  val entityPath: String,
  val sortBar: ModelGridSortBar,
  val columns: List[ModelDataGridColumn],
  val cellPadding: Int,
  val cellSpacing: Int,
  val enableStriping: Boolean
) extends ModelWidget(name, style) {
  def getWeightsAsJavaIntegers: java.util.List[Integer] = columns.map(column => Integer.valueOf(column.width)).asJava
}

/** The objects of a grid's source, each shown by the same widget, numberOfColumns side by side. */
class ModelTemplateGrid(
  name: String,
  style: ModelStyle,
  val microflow: String,
  val entityPath: String,
  val sortBar: ModelGridSortBar,
  val numberOfColumns: Int,
  val contents: ModelDataViewContents
) extends ModelWidget(name, style)

class ModelTableCell(val colSpan: Int, val style: ModelStyle, val widget: Option[ModelWidget])

class ModelTableRow(val cells: List[ModelTableCell])

/** A layout table: column weights and rows of cells holding a widget each. */
class ModelTable(name: String, style: ModelStyle, val weights: List[Int], val rows: List[ModelTableRow]) extends ModelWidget(name, style)

class ModelStaticLabel(name: String, style: ModelStyle, val caption: ModelText) extends ModelWidget(name, style)

class ModelTitle(name: String, style: ModelStyle, val caption: ModelText) extends ModelWidget(name, style)

/** The value of an attribute of the context object (or an object its path leads to). */
class ModelDynamicLabel(name: String, style: ModelStyle, val attributePath: String, val formattingInfo: ModelFormattingInfo)
  extends ModelWidget(name, style)

class ModelPageBreak(name: String, style: ModelStyle) extends ModelWidget(name, style)

class ModelLineBreak(name: String, style: ModelStyle) extends ModelWidget(name, style)

/** An image of the model (qualified name); a width or height of 0: its own size. */
class ModelStaticImageViewer(name: String, style: ModelStyle, val image: String, val width: Int, val height: Int)
  extends ModelWidget(name, style)

/** The image object (System.Image) the entity path leads to from the context object; the default image without one. */
class ModelDynamicImageViewer(name: String, style: ModelStyle, val entityPath: String, val defaultImage: String, val width: Int, val height: Int)
  extends ModelWidget(name, style)
