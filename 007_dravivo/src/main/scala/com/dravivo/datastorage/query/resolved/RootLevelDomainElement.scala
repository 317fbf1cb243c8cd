/*
 * Declares a query plan that is also a relation, carrying a name, domain name and optional alias.
 */
package com.dravivo.datastorage.query.resolved

import com.dravivo.datastorage.oqltree.queryplans.QueryPlan
import com.dravivo.datastorage.query.plans._

trait RootLevelDomainElement extends QueryPlan with Relation {
  def name: String
  def domainName: String
  def alias: Option[String]
  def aliasOrName: String
}
