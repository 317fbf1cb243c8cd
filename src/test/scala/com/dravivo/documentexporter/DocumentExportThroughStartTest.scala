/*
 * Starts the program through withStarted, stores customers and exports a document template through
 * DocumentGenerator into a System.FileDocument, then reads the stored content back and checks the
 * customers' text in it. The first test uses the sample model's Shop.CustomerList as HTML, PDF and
 * RTF, plus an unknown template. The second writes a changed model with a CustomerOrders data view
 * and starts the program on that.
 */
package com.dravivo.documentexporter

import com.dravivo.documentexporter.DocumentGenerator.DocType
import com.dravivo.m2ee.appcontainer.MainStartTest.withStarted
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import scala.jdk.CollectionConverters._
import scala.util.Using

/**
 * The sample model's document template (Shop.CustomerList: a title, a data grid of customers, a label) exported
 * through the started program as a Java action would: to a System.FileDocument as HTML, PDF and RTF.
 */
class DocumentExportThroughStartTest {

  @Test
  def exportsTheStoredCustomersAsHtmlAndPdf(): Unit = withStarted(_ => Map("DatabaseType" -> "HSQLDB", "DatabaseName" -> "export")) { running =>
    val component = running.runtime.getMainComponent
    val core = component.core
    val context = core.createSystemContext()
    val names = List("Ada Lovelace", "Grace Hopper")
    // Each list entry is what core.commit returns; the list is passed as the template's customers
    // parameter.
    val customers = names.zip(List(true, false)).map { case (name, active) =>
      val customer = core.instantiate(context, "Shop.Customer")
      customer.setValue(context, "Name", name)
      customer.setValue(context, "Active", active)
      core.commit(context, customer)
    }
    val language = component.userManager.getLanguage(context)
    // Instantiates a file document named customers, exports into it and retrieves it again, so the
    // caller sees the stored name and content.
    def export(template: String, docType: DocType) = {
      val document = core.instantiate(context, "System.FileDocument")
      document.setValue(context, "Name", "customers")
      DocumentGenerator.getInstance.exportToIDravivoObject(context, template, docType, Map("customers" -> customers.asJava).asJava,
        document, language, null, null, null, null)
      core.retrieveId(context, document.getId())
    }
    def contents(docType: DocType) = {
      val stored = export("Shop.CustomerList", docType)
      // The generator appends the type as an extension, for example customers.html for
      // DocType.HTML.
      assertEquals(s"customers.${docType.toString.toLowerCase}", stored.getValue[String](context, "Name"))
      Using.resource(core.getFileDocumentContent(context, stored))(_.readAllBytes())
    }

    // Yes and No are how Ada's true and Grace's false Active values appear; the last string is the
    // label's text.
    val html = new String(contents(DocType.HTML), StandardCharsets.UTF_8)
    (names ++ List("Customers", "Yes", "No", "Exported by the shop.")).foreach(text => assertTrue(html.contains(text), s"$text in $html"))
    // PDFBox extracts the text, and only the names and the title are checked.
    val pdf = Using.resource(Loader.loadPDF(contents(DocType.PDF)))(new PDFTextStripper().getText(_))
    (names :+ "Customers").foreach(text => assertTrue(pdf.contains(text), s"$text in $pdf"))
    // The RTF is read as ASCII and must begin with the {\rtf header.
    val rtf = new String(contents(DocType.RTF), StandardCharsets.US_ASCII)
    assertTrue(rtf.startsWith("{\\rtf") && names.forall(rtf.contains), rtf)

    // A template the model does not have: the generator finds none and fails before it stores anything.
    assertThrows(classOf[DravivoRuntimeException], () => export("Shop.NoSuchTemplate", DocType.HTML))
  }

  /**
   * A data view of the customer given, its name in a label and a grid of the orders that refer to it, retrieved
   * over the association from its child side (Shop.Order_Customer): another customer's order stays out.
   */
  @Test
  def aDataViewShowsTheOrdersOfItsCustomer(): Unit = {
    val sample = new String(getClass.getResourceAsStream("/model/sample-model.json").readAllBytes(), StandardCharsets.UTF_8)
    // The text ends by reopening the Customers page object, so replacing the page's opening with
    // it inserts the template just before the page.
    val template = """{ "$type": "DocumentTemplates$DocumentTemplate", "name": "CustomerOrders", "widgets": [
      { "$type": "DocumentTemplates$DataView", "name": "customer", "widget": { "$type": "DocumentTemplates$Table", "weights": [1],
        "rows": [ { "cells": [ { "widget": { "$type": "DocumentTemplates$DynamicLabel", "attributePath": "Name" } } ] },
          { "cells": [ { "widget": { "$type": "DocumentTemplates$DataGrid", "name": "orders", "entityPath": "Shop.Customer/Shop.Order_Customer/Shop.Order",
            "columns": [ { "caption": { "translations": {} }, "attributePath": "Status" } ] } } ] } ] } } ] },
      { "$type": "Forms$Page", "name": "Customers","""
    // The search text must match the sample's spacing exactly; otherwise replace changes nothing
    // and the export of Shop.CustomerOrders finds no template.
    val model = sample.replace("""{
          "$type": "Forms$Page", "name": "Customers",""", template).getBytes(StandardCharsets.UTF_8)
    withStarted(folder => Map("DatabaseType" -> "HSQLDB", "DatabaseName" -> "exportorders",
      "ModelFile" -> Files.write(new java.io.File(folder, "model.json").toPath, model).toString)) { running =>
      val component = running.runtime.getMainComponent
      val core = component.core
      val context = core.createSystemContext()
      // The commits return the customers used below for the orders' association and for the data
      // view.
      val List(ada, grace) = List("Ada Lovelace", "Grace Hopper").map { name =>
        val customer = core.instantiate(context, "Shop.Customer")
        customer.setValue(context, "Name", name)
        core.commit(context, customer)
      }
      List(ada -> "shipped to Ada", grace -> "shipped to Grace").foreach { case (customer, status) =>
        val order = core.instantiate(context, "Shop.Order")
        order.setValue(context, "Status", status)
        // Here the association is set by the customer's id.
        order.setValue(context, "Shop.Order_Customer", customer.getId())
        core.commit(context, order)
      }
      val document = core.instantiate(context, "System.FileDocument")
      // The parameter key matches the data view's name, customer, and holds Ada alone, so the grid
      // should list only orders whose Shop.Order_Customer is Ada.
      DocumentGenerator.getInstance.exportToIDravivoObject(context, "Shop.CustomerOrders", DocType.HTML, Map("customer" -> List(ada).asJava).asJava,
        document, component.userManager.getLanguage(context), null, null, null, null)
      val html = new String(Using.resource(core.getFileDocumentContent(context, core.retrieveId(context, document.getId())))(_.readAllBytes()), StandardCharsets.UTF_8)
      assertTrue(html.contains("Ada Lovelace") && html.contains("shipped to Ada"), html)
      // Grace's order, stored with the same association, must stay out.
      assertFalse(html.contains("shipped to Grace"), html)
    }
  }
}
