/*
 * Works out the current user's language. It reads the user object's language reference and
 * resolves it through the injected Languages. If there is no user, no reference or no matching
 * language, it falls back to the project model store's default language. Both dependencies are
 * injected through the OSGi reference setters, and the context must be a basis Context because it
 * is cast.
 */
package com.dravivo.basis.systemmodule.internal

import com.dravivo.basis.action.Context
import com.dravivo.basis.session.Languages
import com.dravivo.basis.systemmodule.UserManager
import com.dravivo.implicits._
import com.dravivo.modelstorage.ProjectModelStore
import com.dravivo.systemwideinterfaces.core.{ IContext, ILanguage, IDravivoIdentifier, IDravivoObject }
import org.osgi.service.component.annotations.{ Component, Reference }

@Component
class UserManagerImpl extends UserManager {
  private var languages: Languages = _
  private var projectModelStore: ProjectModelStore = _

  override def getLanguage(context: IContext): ILanguage = {
    val ctx = context.asInstanceOf[Context]
    val userObject: Option[IDravivoObject] = ctx.getCurrentUserObjectOpt
    val languageId: Option[IDravivoIdentifier] = userObject.flatMap(_.getTyped(context, "System.User_Language"))
    // Wrapping in Option turns a null from Languages into None, so an unknown id also takes the
    // default-language fallback.
    val language = languageId.flatMap({ id: IDravivoIdentifier => Option(languages.getLanguage(id)) })

    language.fold(languages.getLanguage(projectModelStore.defaultLanguage()))(x => x)
  }

  @Reference private[basis] def setLanguage(languages: Languages): Unit = {
    this.languages = languages
  }

  @Reference def setProjectModelStore(projectModelStore: ProjectModelStore): Unit = {
    this.projectModelStore = projectModelStore
  }

}
