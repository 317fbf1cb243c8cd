package com.dravivo.integration.data.internal

import java.time.ZoneId

import com.dravivo.connectionbus.ConnectionBusImpl
import com.dravivo.http.internal.InternalHttp
import com.dravivo.integration.data.odata._
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.microflow.{ExpressionParser, MicroflowExpression}
import com.dravivo.integration.model.rest.ModelConsumedODataService
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

/**
 * The consumed OData services of a started runtime: start() adds the query handler of entities
 * from OData services to the connection bus, limited to the daily number of objects of the setting
 * ODataDailyObjectLimit (none: no limit), and registers the integration's microflow actions. The
 * setting ODataServiceLocations (qualified service name -> service root URL) points a service
 * elsewhere than its model's URL (e.g. at a test server).
 */
class IntegrationData(integration: InternalIntegration) extends InternalIntegrationData {

  private val component = integration.component

  private val logger = component.core.getLogger(IntegrationData.LogNodeName)

  override def http: InternalHttp = integration.runtime.getHttp

  private lazy val provider = new RichServiceProvidesFeed(this, logger)

  private def setting(name: String): Option[AnyRef] = component.configuration match {
    case configuration: com.dravivo.basis.conf.Configuration => Option(configuration.getSetting(name))
    case _ => None
  }

  private def location(serviceName: String): Option[String] = setting(IntegrationData.LocationsSetting).collect {
    case locations: java.util.Map[_, _] => Option(locations.get(serviceName)).map(_.toString)
  }.flatten

  private def services: Map[String, ModelConsumedODataService] =
    integration.model.documents(classOf[ModelConsumedODataService]).map(service => service.getQualifiedName -> service).toMap

  /** The service with the qualified name as requests are sent to it now (locations and headers are read on every call). */
  def service(qualifiedName: String): ConsumedODataService = {
    val model = services.getOrElse(qualifiedName, throw new DravivoRuntimeException(s"There is no consumed OData service '$qualifiedName' in the model."))
    val parser = ExpressionParser(component)
    ConsumedODataService(model, location(qualifiedName), value => new MicroflowExpression(value, parser).evaluateToString(None).getOrElse(""),
      microflow => new HeaderMicroflowDefinition(component.core.microflowCall(microflow),
        Option(model.getHeadersMicroflowResponseParameter).filter(_.nonEmpty), component.core), http.configuration.proxyConfiguration)
  }

  def dailyLimit: Option[Long] = setting(IntegrationData.DailyLimitSetting).map(_.toString.trim).filter(_.nonEmpty).map(_.toLong)

  def start(): Unit = {
    val repository = new HttpODataServiceRepository(provider, entityType => ODataDataSourceQueryHandler.remoteSource(component, entityType.name()).getEntitySet)
    val handler = new ODataDataSourceQueryHandler(component, repository, service, new RemoteKeyStore, logger)
    val limited = new LimitedDataSourceQueryHandler(handler, ODataLimit(dailyLimit), ZoneId.systemDefault(), logger)
    component.connectionBus match {
      case bus: ConnectionBusImpl => bus.addDataSourceQueryHandler(limited)
      case other => logger.warn(s"The connection bus ${other.getClass.getName} takes no query handlers; entities of consumed OData services can't be retrieved.")
    }
    logger.debug(s"Consumed OData services: ${services.keys.mkString(", ")}")
    com.dravivo.integration.actions.IntegrationActions.register(integration)
  }
}

object IntegrationData {
  val LogNodeName = "ODataConsume"
  val LocationsSetting = "ODataServiceLocations"
  val DailyLimitSetting = "ODataDailyObjectLimit"
}
