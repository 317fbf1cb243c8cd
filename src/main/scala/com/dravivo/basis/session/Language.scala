/*
 * Wraps a System.Language object as an ILanguage, reading its id and its "Code" value once, at
 * construction, so later changes to the object are not reflected.
 */
package com.dravivo.basis.session

import com.dravivo.basis.component.LocalComponent
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject, ILanguage}

/**
 * A language of the application, read from its System.Language object.
 */
class Language(component: LocalComponent, languageObject: IDravivoObject) extends ILanguage {

  private val id: IDravivoIdentifier = languageObject.getId

  /**
   * Read through a fresh system context, so the current session's rights do not restrict it.
   */
  private val code: String = languageObject.getValue[String](component.createSystemContext(), "Code")

  def getId: IDravivoIdentifier = id

  override def getCode(): String = code

  override def toString: String = code
}
