package com.dravivo.connectionbus.configuration

import org.osgi.service.component.annotations.Component

/**
 * The settings of the query handler: which query path runs and how many prepared queries are
 * cached. Keys start with "QueryHandler.".
 */
@Component(service = Array(classOf[QueryHandlerConfiguration]))
class QueryHandlerConfiguration extends ConfigurationService {

  private val UseNewQueryHandler = ConfigEntry[Boolean]("QueryHandler.UseNewQueryHandler", Some(true))
  private val MaxQueryCacheSize = ConfigEntry[Int]("QueryHandler.MaxQueryCacheSize", Some(1000))

  override def configEntries: List[ConfigEntry[_]] = List(UseNewQueryHandler, MaxQueryCacheSize)

  def useNewQueryHandler: Boolean = UseNewQueryHandler.value.get

  def maxQueryCacheSize: Int = MaxQueryCacheSize.value.get
}
