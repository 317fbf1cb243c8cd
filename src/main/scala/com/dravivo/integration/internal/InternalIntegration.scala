package com.dravivo.integration.internal

import java.io.InputStream
import java.math.RoundingMode

import com.dravivo.basis.component.{InternalCore, LocalComponent, MxRuntime}
import com.dravivo.basis.session.User
import com.dravivo.basis.value.DravivoValue
import com.dravivo.integration.importer.ImportParameter
import com.dravivo.modelstorage.{ComponentModelStore, ProjectModelStore}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.util.Try

/**
 * The integration part of the runtime as its handlers and actions see it: the runtime's managers,
 * the published services and mappings of the model, and running microflows, imports and exports.
 * Implemented by IntegrationImpl.
 */
trait InternalIntegration {

  def runtime: MxRuntime

  def component: LocalComponent

  def core: InternalCore = component.core

  def projectStore: ProjectModelStore = component.projectStore

  /** The model documents of the project's modules (microflows, scheduled events). */
  def componentStore: ComponentModelStore = component.store

  /** What the published services ask of the microflows. */
  def microflowEngine: IntegrationMicroflows = new IntegrationMicroflows(core)

  /** The XML namespaces of the runtime's own SOAP elements. */
  object XmlNamespaces {
    /** Of the header block "Authentication" (attributes Username, Password) of web service calls. */
    val MX_SOAP_HEADER_NAMESPACE = "http://www.dravivo.com/mxsoapheader"
  }

  /** The published services, mappings and app service actions of the model. */
  def model: IntegrationModel

  /** The rounding mode of the project settings, for decimals written by exports. */
  def roundingMode: RoundingMode

  /** A context with system rights for work done for the integration itself (e.g. logins). */
  implicit def enrichedContext: IContext

  /**
   * Runs the microflow with the arguments (parameter name -> value, None for empty) and gives its
   * result (None for a microflow without result or with an empty one). holdVariables keeps the
   * variables of the call for the debugger.
   */
  def executeMicroflow(context: IContext, microflowName: String, arguments: Map[String, Option[DravivoValue]], holdVariables: Boolean): Option[DravivoValue]

  /** The user with the name, if there is one. */
  def retrieveUser(userName: String): Option[User]

  /** Imports the stream with the import mapping of the parameter; gives the imported objects. */
  def doImportStream(context: IContext, stream: InputStream, parameter: ImportParameter, contentType: Option[String]): Try[List[IDravivoObject]]

  /** Exports the value with the export mapping to bytes. */
  def doExportToStream(context: IContext, exportMappingName: String, value: Option[DravivoValue], shouldValidate: Boolean, contentType: Option[String]): ExportResult
}

/** What the published services ask of the microflows: the data type of a microflow's result. */
class IntegrationMicroflows(core: InternalCore) {
  def getMicroflowReturnType(microflowName: String): com.dravivo.systemwideinterfaces.core.IDataType = core.getReturnType(microflowName)
}

/** The result of an export: the bytes written. */
final case class ExportResult(bytes: Array[Byte])
