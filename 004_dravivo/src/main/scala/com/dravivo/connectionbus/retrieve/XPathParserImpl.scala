package com.dravivo.connectionbus.retrieve

import com.dravivo.connectionbus.retrieve.parameters.ParameterMap
import com.dravivo.datastorage.handler.XPathParser
import com.dravivo.datastorage.query.plans.Query
import com.dravivo.connectionbus.ConnectionBusImpl

/** Implementation of [[com.dravivo.datastorage.handler.XPathParser]] using the connectionbus query parser
  *
  * @param cb The connectionbus private API
  */
class XPathParserImpl(cb: ConnectionBusImpl) extends XPathParser {

  /** @inheritdoc */
  override def parse(xpath: String): Query =
    // Each call parses with a new, empty ParameterMap and the configured dravivo10Behavior flag,
    // and returns only the resulting Query.
    cb.getQueryParser.parseXPathQueryNew(xpath, new ParameterMap, true, cb.getDataStorageConfiguration.dravivo10Behavior()).getQuery
}
