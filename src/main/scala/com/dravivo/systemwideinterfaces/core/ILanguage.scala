package com.dravivo.systemwideinterfaces.core

/**
 * A language of the application (an object of System.Language).
 */
trait ILanguage {

  /** The language code, e.g. "en_US". */
  def getCode(): String
}
