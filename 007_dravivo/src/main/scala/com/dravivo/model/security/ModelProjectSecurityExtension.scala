/*
 * Builds an immutable map from role name to role. When two roles share a name, the one later in
 * the list wins.
 */
package com.dravivo.model.security

import java.util

import scala.jdk.CollectionConverters._

trait ModelProjectSecurityExtension {
	def getUserRoles: util.List[ModelUserRole]

	def getUserRolesByName: util.Map[String, ModelUserRole] = {
		getUserRoles.asScala.map(userRole => userRole.getName -> userRole).toMap.asJava
	}
}
