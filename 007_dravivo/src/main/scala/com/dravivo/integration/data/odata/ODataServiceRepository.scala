/*
 * Declares curried access to a consumed OData service: given a context and service, it returns
 * functions that map a query to feed tags or to a count string.
 */
package com.dravivo.integration.data.odata

import com.dravivo.integration.data.odata.reader.FeedTag
import com.dravivo.integration.model.odata.ODataQuery
import com.dravivo.systemwideinterfaces.core.IContext

trait ODataServiceRepository {
  def retrieveFeed(context: IContext, service: ConsumedODataService): ODataQuery => Vector[FeedTag]
  def retrieveCount(context: IContext, service: ConsumedODataService): ODataQuery => String
}
