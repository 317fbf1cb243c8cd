package com.dravivo.datastorage.handler

import com.dravivo.datastorage.query.plans.Query

/**
 * Parses an XPath (such as the constraint of an access rule, `//Module.Entity[...]`) into a query.
 */
trait XPathParser {
  def parse(xpath: String): Query
}

/**
 * Settings of the query handling.
 *
 * @param dravivo10Behavior whether queries behave as in version 10 (e.g. for comparisons with empty)
 */
class QueryHandlerConfig(val dravivo10Behavior: Boolean)
