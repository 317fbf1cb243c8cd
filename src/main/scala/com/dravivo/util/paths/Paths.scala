package com.dravivo.util.paths

/**
 * Names in the model's qualified paths, e.g. "Module.Entity.Attribute".
 */
object Paths {

  /** The attribute's own name, the last part of its qualified path: "Module.Entity.Name" gives "Name". */
  def getAttributeName(qualifiedAttribute: String): String =
    qualifiedAttribute.substring(qualifiedAttribute.lastIndexOf('.') + 1)
}
