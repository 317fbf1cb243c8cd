package com.dravivo.basis.systemmodule

import com.dravivo.systemwideinterfaces.core.{IContext, ILanguage}

/**
 * Answers questions about the user of a context.
 */
trait UserManager {

  /** The language of the context's user; the project's default language when the user has none. */
  def getLanguage(context: IContext): ILanguage
}
