/*
 * Describes one OData entity as a model element: three strings, a key and two lists of child
 * elements, each field stored under its @ModelProperty name. The class offers getters only, and
 * both lists come back as read-only views.
 */
package com.dravivo.integration.model.rest

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}
import java.util
import java.util.{Collections, UUID}

class ModelODataEntity(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  @ModelProperty(name = "Name") protected var name: String = _
  @ModelProperty(name = "Entity") protected var entity: String = _
  @ModelProperty(name = "EntitySet") protected var entitySet: String = _
  @ModelProperty(name = "Key") protected var key: ModelODataKey = _
  /**
   * Starts as an empty ArrayList, not null, so a new entity yields an empty list. elementType
   * names the element class, which the generic type loses at run time through erasure.
   */
  @ModelProperty(name = "NavigationProperties", elementType = classOf[ModelODataNavigationProperty]) protected var navigationProperties: util.List[ModelODataNavigationProperty] = new util.ArrayList[ModelODataNavigationProperty]
  @ModelProperty(name = "Attributes", elementType = classOf[ModelODataAttribute]) protected var attributes: util.List[ModelODataAttribute] = new util.ArrayList[ModelODataAttribute]

  def getName: String = name

  def getEntity: String = entity

  def getEntitySet: String = entitySet

  def getKey: ModelODataKey = key

  /**
   * The view follows later changes to the backing list but throws UnsupportedOperationException on
   * any change made through it.
   */
  def getNavigationProperties: util.List[ModelODataNavigationProperty] = Collections.unmodifiableList(this.navigationProperties)

  def getAttributes: util.List[ModelODataAttribute] = Collections.unmodifiableList(this.attributes)
}
