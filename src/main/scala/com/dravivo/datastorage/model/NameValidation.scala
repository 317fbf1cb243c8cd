package com.dravivo.datastorage.model

/** Checks of the names of model elements before they are used to build storage for them. */
object NameValidation {
  private val AttributeNamePattern = "[A-Za-z_][A-Za-z0-9_]*".r

  /** Throws IllegalArgumentException unless the name is a plain identifier. */
  def validateAttributeName(name: String): Unit = {
    if (name == null || !AttributeNamePattern.matches(name))
      throw new IllegalArgumentException(s"Invalid attribute name: '$name'")
  }
}
