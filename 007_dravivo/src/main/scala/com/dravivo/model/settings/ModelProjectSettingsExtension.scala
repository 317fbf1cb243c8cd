/*
 * Looks up project settings parts by class, with shortcuts for the runtime and language parts.
 */
package com.dravivo.model.settings

import java.util

import scala.jdk.CollectionConverters._

trait ModelProjectSettingsExtension {
	def getSettingsParts: util.List[ModelProjectSettingsPart]

	/**
	 * Returns the first part assignable to partClass, or null when none matches, so both shortcuts
	 * below can also return null.
	 */
	def getPart[T <: ModelProjectSettingsPart](partClass: Class[T]): T = {
		val part =
			getSettingsParts.asScala.find(
				part => partClass.isAssignableFrom(part.getClass)
			).orNull
		part.asInstanceOf[T]
	}

	def getModelSettings: ModelRuntimeSettings = getPart[ModelRuntimeSettings](classOf[ModelRuntimeSettings])

	def getLanguageSettings: ModelLanguageSettings = getPart[ModelLanguageSettings](classOf[ModelLanguageSettings])
}
