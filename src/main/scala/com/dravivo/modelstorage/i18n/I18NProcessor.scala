package com.dravivo.modelstorage.i18n

import com.dravivo.modelstorage.ProjectModelStore

/** The texts of the loaded model in the project's languages (the runtime hands it out as its i18n module). */
class I18NProcessor(store: ProjectModelStore) {

  /** The model's text with the key (its id) in the language, if the model has it. */
  def getText(languageCode: String, key: String): Option[String] = store.getText(key).flatMap(_.translations.get(languageCode))
}
