/*
 * Holds the project's user roles, each a named and described model element, as one project
 * document.
 */
package com.dravivo.model.security

import java.util

import com.dravivo.model.projects.ModelProjectDocument
import com.dravivo.modelstorage.ModelElementImpl

import scala.jdk.CollectionConverters._

/** The project's security: its user roles. */
class ModelProjectSecurity(userRoles: List[ModelUserRole]) extends ModelProjectDocument with ModelProjectSecurityExtension {
  // Sets this document as each role's container as soon as the document is built.
  adopt(userRoles)

  override def getUserRoles: util.List[ModelUserRole] = userRoles.asJava
}

class ModelUserRole(name: String, description: String) extends ModelElementImpl {
  def getName: String = name

  def getDescription: String = description
}
