package com.dravivo.util.paths

/**
 * A path to an attribute from an object: the attribute's name ("Name"), or the associations and entities that lead to
 * the object holding it ("Shop.Order_Customer/Shop.Customer/Name").
 */
final case class AttributePath(path: String) {
  private val parts = path.split('/').toList

  def attributeName: String = parts.last

  /** The steps to the object holding the attribute, from the start object (no steps for its own attribute). */
  def metaObjectPath: Option[MetaObjectPath] = MetaObjectPath.steps(parts.init).map(MetaObjectPath("", _))

  /** The path as an XPath query sorts by it. */
  def sortOrderPath: String = path
}
