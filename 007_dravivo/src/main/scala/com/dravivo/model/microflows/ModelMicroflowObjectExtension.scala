/*
 * Finds the microflow that encloses this element by walking up its containers, then keeps only
 * that microflow's sequence flows that end at or start from this element. All three values are
 * lazy, so each is computed once on first access and cached. Flows added or rewired afterwards are
 * not reflected.
 */
package com.dravivo.model.microflows

import java.util

import com.dravivo.modelstorage.ModelElement

import scala.jdk.CollectionConverters._

trait ModelMicroflowObjectExtension extends ModelElement {
	lazy val modelerMicroflow: ModelMicroflowBase = findModelerMicroflow(this)

	/**
	 * Each lazy list is a filtered copy of the microflow's flows, wrapped as a Java list.
	 */
	lazy val getIncomingSequenceFlows: util.List[ModelSequenceFlow] = {
		modelerMicroflow.getSequenceFlows.asScala.filter(
			flow =>
				flow.getDestination == this
		).asJava
	}

	lazy val getOutgoingSequenceFlows: util.List[ModelSequenceFlow] = {
		modelerMicroflow.getSequenceFlows.asScala.filter(
			flow =>
				flow.getOrigin == this
		).asJava
	}

	// Walks up the container chain until the enclosing microflow is reached.
	private def findModelerMicroflow(element: ModelElement): ModelMicroflowBase = {
		element match {
			case flow: ModelMicroflowBase =>
				flow

			case _ =>
				findModelerMicroflow(element.getContainer)
		}
	}
}
