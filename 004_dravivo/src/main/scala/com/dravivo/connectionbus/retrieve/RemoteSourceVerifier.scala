/*
 * Decides whether a query instance reads only from local entity sources. A visitor maps each
 * visited table name to its model object and flags the query if that entry's source is remote. It
 * walks the main query and the aggregate row queries, then recurses into the dependent queries.
 */
package com.dravivo.connectionbus.retrieve

import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.retrieve.newquery.SelectQueryVisitor
import com.dravivo.connectionbus.retrieve.query.QueryInstance
import com.dravivo.datastorage.model.Model

import scala.jdk.CollectionConverters._

class RemoteSourceVerifier(val model: Model, val mapper: Mapper) {
    def hasOnlyLocalSources(queryInstance: QueryInstance): Boolean = {
        var foundRemoteSource = false
        val verifier = new SelectQueryVisitor {
            override def visitTable(name: String, alias: Option[String]): Unit = {
                // Once set, the flag stays true. Table names with no model entry count as local.
                foundRemoteSource = foundRemoteSource || model.get(modelName(name)).exists {
                    _.entitySource.isRemote
                }
                super.visitTable(name, alias)
            }
            private def modelName(name: String) = mapper.getModelObjectName(name)
        }
        // A null query instance is treated as having only local sources.
        Option(queryInstance).forall { qi: QueryInstance =>
            verifier.visitSelectQuery(qi.getQuery)
            qi.getAggregateRowQueries.forEach(verifier.visitSelectQuery(_))
            // Dependent queries are checked only if no remote source was found so far, and forall
            // stops at the first remote one.
            !foundRemoteSource && qi.getDependentQueries.asScala.forall {
                dependentQuery => hasOnlyLocalSources(dependentQuery)
            }
        }
    }
}
