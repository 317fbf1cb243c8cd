package com.dravivo.basis.session

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

/**
 * The languages of the application, by object id and by code. Filled at start from the
 * System.Language objects in the database.
 */
class Languages {

  @volatile private var byId: Map[Long, Language] = Map.empty
  @volatile private var byCode: Map[String, Language] = Map.empty

  /**
   * Replaces the known languages with the given ones.
   */
  def initialize(languages: Iterator[Language]): Unit = {
    val all = languages.toList
    byId = all.map(language => language.getId.toLong -> language).toMap
    byCode = all.map(language => language.getCode -> language).toMap
  }

  /** The language with the given object id, or null if there is none. */
  def getLanguage(id: IDravivoIdentifier): Language =
    Option(id).flatMap(i => byId.get(i.toLong)).orNull

  /** The language with the given code, or null if there is none. */
  def getLanguage(code: String): Language = byCode.get(code).orNull
}
