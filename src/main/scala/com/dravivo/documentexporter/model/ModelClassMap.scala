/*
 * Maps each "$type" name of the template model to a ClassInfo whose function builds the model
 * object from its JSON, with the ModelReader passed in reading nested texts and widgets. Every
 * widget entry goes through widgetInfo, which reads the shared name and style first and hands the
 * rest to the widget's own constructor call. The private helpers give defaults for absent keys: an
 * empty style, no widget, an empty list or empty formatting info. Keys read with getString,
 * getJSONObject or getInt throw JSONException when absent.
 */
package com.dravivo.documentexporter.model

import com.dravivo.documentexporter.model.documenttemplates._
import com.dravivo.model.images.ModelImage
import com.dravivo.model.texts.ModelText
import com.dravivo.modelstorage.{ClassInfo, ModelElement, ModelReader}
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression.SortDirection
import com.dravivo.webui.model.forms.ModelFormattingInfo
import org.json.{JSONArray, JSONObject}

/**
 * The document template model as the model data file gives it (with the texts and images it uses): a module document
 * {"$type": "DocumentTemplates$DocumentTemplate", "name": "CustomerList", "pageWidth": 8.5, "pageHeight": 11, "widgets": [
 *   {"$type": "DocumentTemplates$Title", "name": "title", "caption": {"translations": {"en_US": "Customers"}}},
 *   {"$type": "DocumentTemplates$DataGrid", "name": "customers", "entityPath": "Shop.Customer", "columns": [
 *     {"caption": {...}, "attributePath": "Name", "width": 50}]}]}
 * Every widget may have a "style" (CSS declarations); nested widgets stand under "widget".
 */
object ModelClassMap {
  /**
   * The type name under which the template itself is read; its "name" is required, and absent page
   * settings give 8.5 by 11 inches at 96 ppi with half-inch margins.
   */
  val DocumentTemplate = "DocumentTemplates$DocumentTemplate"
  /**
   * The type name passed to the reader for every nested widget, both under "widget" and in the
   * "widgets" list.
   */
  val Widget = "DocumentTemplates$Widget"

  /**
   * An absent style becomes an empty declaration string.
   */
  private def style(json: JSONObject) = new ModelStyle(json.optString("style", ""))

  private def text(json: JSONObject, key: String, r: ModelReader) = r.read[ModelText](json.getJSONObject(key), ModelText.Text)

  /**
   * optJSONObject gives null for an absent or non-object value, which becomes None.
   */
  private def widget(json: JSONObject, r: ModelReader): Option[ModelWidget] =
    Option(json.optJSONObject("widget")).map(r.read[ModelWidget](_, Widget))

  private def objects(json: JSONObject, key: String): List[JSONObject] = {
    // An absent key gives an empty list; an element that isn't an object makes getJSONObject
    // throw.
    val array = Option(json.optJSONArray(key)).getOrElse(new JSONArray())
    (0 until array.length).map(array.getJSONObject).toList
  }

  /**
   * Without formattingInfo, an empty object is read instead.
   */
  private def formattingInfo(json: JSONObject) = ModelFormattingInfo.read(Option(json.optJSONObject("formattingInfo")).getOrElse(new JSONObject()))

  /**
   * Each sort item needs attributePath; its sortOrder defaults to "asc".
   */
  private def sortBar(json: JSONObject) = new ModelGridSortBar(objects(json, "sortItems").map(item =>
    new ModelGridSortItem(item.getString("attributePath"), SortDirection.parse(item.optString("sortOrder", "asc")))))

  private def cell(json: JSONObject) = new ModelDataGridCell(style(json))

  /**
   * Curried, so each entry below passes only its widget-specific construction; a missing name
   * becomes "".
   */
  private def widgetInfo[W <: ModelElement](cls: Class[W])(read: (String, ModelStyle, JSONObject, ModelReader) => W): ClassInfo =
    ClassInfo(cls, (json, r) => read(json.optString("name", ""), style(json), json, r))

  /**
   * Map ++ lets later entries win, so a key here would override one of the same name from the text
   * or image classes.
   */
  val classes: Map[String, ClassInfo] = ModelText.classes ++ ModelImage.classes ++ Map(
    DocumentTemplate -> ClassInfo(classOf[ModelDocumentTemplate], (json, r) => new ModelDocumentTemplate(
      json.getString("name"),
      style(json),
      json.optDouble("pageWidth", 8.5),
      json.optDouble("pageHeight", 11),
      json.optInt("ppi", 96),
      json.optDouble("marginTop", 0.5),
      json.optDouble("marginBottom", 0.5),
      json.optDouble("marginLeft", 0.5),
      json.optDouble("marginRight", 0.5),
      json.optBoolean("showHeaderAndFooterOnFirstPage", true),
      Option(json.optJSONObject("header")).map(h => new ModelHeader(widget(h, r), h.optDouble("topMargin", 0))),
      Option(json.optJSONObject("footer")).map(f => new ModelFooter(widget(f, r), f.optDouble("bottomMargin", 0))),
      r.readAll[ModelWidget](json, "widgets", Widget))),
    "DocumentTemplates$DataView" -> widgetInfo(classOf[ModelDataView]) { (name, style, json, r) =>
      // microflow and entityPath default to "", and the contents hold the optional "widget".
      new ModelDataView(name, style, json.optString("microflow", ""), json.optString("entityPath", ""), new ModelDataViewContents(widget(json, r)))
    },
    "DocumentTemplates$DataGrid" -> widgetInfo(classOf[ModelDataGrid]) { (name, style, json, r) =>
      // For each column, caption and attributePath are required and width (a weight) defaults to
      // 1. The odd-rows cell always exists, read from an empty object when absent, while the
      // even-rows cell is None without its key. Padding defaults to 2, spacing to 0 and striping
      // to off.
      new ModelDataGrid(name, style, json.optString("microflow", ""), json.optString("entityPath", ""), sortBar(json),
        objects(json, "columns").map(column => new ModelDataGridColumn(
          text(column, "caption", r),
          column.getString("attributePath"),
          formattingInfo(column),
          column.optInt("width", 1),
          ModelClassMap.style(column),
          cell(Option(column.optJSONObject("oddRowsCell")).getOrElse(new JSONObject())),
          Option(column.optJSONObject("evenRowsCell")).map(cell))),
        json.optInt("cellPadding", 2), json.optInt("cellSpacing", 0), json.optBoolean("enableStriping", false))
    },
    "DocumentTemplates$TemplateGrid" -> widgetInfo(classOf[ModelTemplateGrid]) { (name, style, json, r) =>
      // numberOfColumns defaults to 1.
      new ModelTemplateGrid(name, style, json.optString("microflow", ""), json.optString("entityPath", ""), sortBar(json),
        json.optInt("numberOfColumns", 1), new ModelDataViewContents(widget(json, r)))
    },
    "DocumentTemplates$Table" -> widgetInfo(classOf[ModelTable]) { (name, style, json, r) =>
      // getInt throws on an entry that can't be read as a number.
      val weights = Option(json.optJSONArray("weights")).getOrElse(new JSONArray())
      // {"weights": [1, 2], "rows": [{"cells": [{"colSpan": 2}]}]} gives weights List(1, 2) and
      // one row with a single cell spanning both columns, unstyled and without a widget.
      new ModelTable(name, style, (0 until weights.length).map(weights.getInt).toList, objects(json, "rows").map(row =>
        new ModelTableRow(objects(row, "cells").map(c => new ModelTableCell(c.optInt("colSpan", 1), ModelClassMap.style(c), widget(c, r))))))
    },
    "DocumentTemplates$StaticLabel" -> widgetInfo(classOf[ModelStaticLabel]) { (name, style, json, r) =>
      // The caption is required.
      new ModelStaticLabel(name, style, text(json, "caption", r))
    },
    "DocumentTemplates$Title" -> widgetInfo(classOf[ModelTitle]) { (name, style, json, r) =>
      new ModelTitle(name, style, text(json, "caption", r))
    },
    "DocumentTemplates$DynamicLabel" -> widgetInfo(classOf[ModelDynamicLabel]) { (name, style, json, _) =>
      // attributePath is required; the formatting is optional.
      new ModelDynamicLabel(name, style, json.getString("attributePath"), formattingInfo(json))
    },
    "DocumentTemplates$PageBreak" -> widgetInfo(classOf[ModelPageBreak]) { (name, style, _, _) => new ModelPageBreak(name, style) },
    "DocumentTemplates$LineBreak" -> widgetInfo(classOf[ModelLineBreak]) { (name, style, _, _) => new ModelLineBreak(name, style) },
    "DocumentTemplates$StaticImageViewer" -> widgetInfo(classOf[ModelStaticImageViewer]) { (name, style, json, _) =>
      // The image name is required; width and height default to 0, the image's own size.
      new ModelStaticImageViewer(name, style, json.getString("image"), json.optInt("width", 0), json.optInt("height", 0))
    },
    "DocumentTemplates$DynamicImageViewer" -> widgetInfo(classOf[ModelDynamicImageViewer]) { (name, style, json, _) =>
      // entityPath is required, and the default image name defaults to "".
      new ModelDynamicImageViewer(name, style, json.getString("entityPath"), json.optString("defaultImage", ""),
        json.optInt("width", 0), json.optInt("height", 0))
    }
  )
}
