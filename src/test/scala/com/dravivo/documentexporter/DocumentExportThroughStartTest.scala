package com.dravivo.documentexporter

import com.dravivo.documentexporter.DocumentGenerator.DocType
import com.dravivo.m2ee.appcontainer.MainStartTest.{deleteFolder, startIn}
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
  def exportsTheStoredCustomersAsHtmlAndPdf(): Unit = {
    val folder = Files.createTempDirectory("export-start").toFile
    val running = startIn(folder, Map("RuntimePath" -> folder.getPath, "DatabaseType" -> "HSQLDB", "DatabaseName" -> "export"))
    try {
      val component = running.runtime.getMainComponent
      val core = component.core
      val context = core.createSystemContext()
      val names = List("Ada Lovelace", "Grace Hopper")
      val customers = names.zip(List(true, false)).map { case (name, active) =>
        val customer = core.instantiate(context, "Shop.Customer")
        customer.setValue(context, "Name", name)
        customer.setValue(context, "Active", active)
        core.commit(context, customer)
      }
      val language = component.userManager.getLanguage(context)
      def export(template: String, docType: DocType) = {
        val document = core.instantiate(context, "System.FileDocument")
        document.setValue(context, "Name", "customers")
        DocumentGenerator.getInstance.exportToIDravivoObject(context, template, docType, Map("customers" -> customers.asJava).asJava,
          document, language, null, null, null, null)
        core.retrieveId(context, document.getId())
      }
      def contents(docType: DocType) = {
        val stored = export("Shop.CustomerList", docType)
        assertEquals(s"customers.${docType.toString.toLowerCase}", stored.getValue[String](context, "Name"))
        Using.resource(core.getFileDocumentContent(context, stored))(_.readAllBytes())
      }

      val html = new String(contents(DocType.HTML), StandardCharsets.UTF_8)
      (names ++ List("Customers", "Yes", "No", "Exported by the shop.")).foreach(text => assertTrue(html.contains(text), s"$text in $html"))
      val pdf = Using.resource(Loader.loadPDF(contents(DocType.PDF)))(new PDFTextStripper().getText(_))
      (names :+ "Customers").foreach(text => assertTrue(pdf.contains(text), s"$text in $pdf"))
      val rtf = new String(contents(DocType.RTF), StandardCharsets.US_ASCII)
      assertTrue(rtf.startsWith("{\\rtf") && names.forall(rtf.contains), rtf)

      // A template the model does not have: the generator finds none and fails before it stores anything.
      assertThrows(classOf[NullPointerException], () => export("Shop.NoSuchTemplate", DocType.HTML))
    } finally {
      running.stop()
      deleteFolder(folder)
    }
  }
}
