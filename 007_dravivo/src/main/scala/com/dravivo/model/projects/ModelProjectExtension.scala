/*
 * Returns the first project document whose class is assignable to documentClass. When none
 * matches, orNull gives null, which the cast passes through unchanged.
 */
package com.dravivo.model.projects

import java.util

import scala.jdk.CollectionConverters._

trait ModelProjectExtension {
	def getProjectDocuments: util.List[ModelProjectDocument]

	def getDocument[D <: ModelProjectDocument](documentClass: Class[D]): D = {
		val document =
			getProjectDocuments.asScala.find(
				document => documentClass.isAssignableFrom(document.getClass)
			).orNull
		document.asInstanceOf[D]
	}
}
