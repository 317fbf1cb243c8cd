package com.dravivo.systemwideinterfaces.core

/**
 * A language of the application (an object of System.Language).
 */
trait ILanguage {

  /** The language code, e.g. "en_US". */
  def getCode(): String

  /** Whether the language is written from right to left (Arabic, Hebrew, ...). */
  def isRightToLeft(): Boolean =
    !java.awt.ComponentOrientation.getOrientation(java.util.Locale.forLanguageTag(getCode().replace('_', '-'))).isLeftToRight
}
