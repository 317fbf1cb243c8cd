package com.dravivo.modelstorage.i18n

import com.dravivo.modelstorage.ProjectModelStore

/** The texts of the loaded model in the project's languages (the runtime hands it out as its i18n module). */
class I18NProcessor(store: ProjectModelStore)
