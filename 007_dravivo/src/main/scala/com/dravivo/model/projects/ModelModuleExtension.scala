/*
 * Picks out this module's documents whose runtime class is documentClass or a subtype of it,
 * keeping their order, and returns them in a new list.
 */
package com.dravivo.model.projects

import java.util

import scala.jdk.CollectionConverters._

trait ModelModuleExtension {
	def getAllDocuments: util.List[ModelDocument]

	def getDocuments[D <: ModelDocument](documentClass: Class[D]): util.List[D] = {
		val docs = new java.util.ArrayList[D]
		for (document <- getAllDocuments.asScala) {
			if (documentClass.isAssignableFrom(document.getClass)) {
				docs.add(document.asInstanceOf[D])
			}
		}
		docs
	}
}
