/*
 * Adapts one ModelAccessRule, scoped to a single member, into IMetaObjectAccess. The id,
 * create/delete flags, constraint text and roles come straight from the rule. Read access covers
 * only memberName, and write access covers it only when writeAccess is set.
 */
package com.dravivo.connectionbus.retrieve

import java.util.UUID

import com.dravivo.connectionbus.interfaces.core.meta.IMetaObjectAccess
import com.dravivo.datastorage.model.Model.ModelAccessRule

import scala.jdk.CollectionConverters._

case class MetaObjectAccess(private val modelAccessRule: ModelAccessRule,
                            private val memberName: String,
                            private val writeAccess: Boolean,
                            private val idsOfSameXPathConstraints: java.util.Set[UUID]) extends IMetaObjectAccess {

    def getModelAccessRule: ModelAccessRule = modelAccessRule

    override def getId: UUID = modelAccessRule.id

    override def isAllowCreate: Boolean = modelAccessRule.createAllowed

    override def isAllowDelete: Boolean = modelAccessRule.deleteAllowed

    /**
     * An absent constraint becomes null for Java callers.
     */
    override def getXpathConstraint: String = modelAccessRule.constraintText.orNull

    override def getAllowedUserRoles: java.util.List[String] =
        // Builds a Scala list from the roles and wraps it as a Java list on each call.
        scala.jdk.javaapi.CollectionConverters.asJava(modelAccessRule.userRoles.toList)

    /**
      * @return all member names with read access
      */
    override def getReadAccessMembers: java.util.Set[String] = Set(memberName).asJava

    /**
      * @return all member names with write access
      */
    override def getWriteAccessMembers: java.util.Set[String] =
        // With write access this is the same one-element set as for reads; without it, an empty
        // set.
        if (writeAccess) getReadAccessMembers else Set.empty[String].asJava

    override def providesReadAccess(memberName: String): Boolean =
        // Exact, case-sensitive match: a rule for "name" grants read on "name" but not on "Name".
        this.memberName == memberName

    override def providesWriteAccess(memberName: String): Boolean =
        writeAccess && this.memberName == memberName

    /**
     * Returns the set it was given, not a copy.
     */
    override def getIdsOfSameXPathConstraints: java.util.Set[UUID] = idsOfSameXPathConstraints
}
