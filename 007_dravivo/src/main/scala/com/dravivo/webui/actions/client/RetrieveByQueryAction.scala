/*
 * Runs a named XPath list query for a client and answers with the matching object ids and a total
 * count as JSON. The query is looked up by its id, any current-object placeholder in its XPath is
 * filled from the context parameter, and the optional constraint is appended. A query with no used
 * associations runs through a retrieval schema built here, while the others go through the shared
 * retrieval utility. In both cases the retrieved objects are added to the client state before the
 * ids are returned.
 */
package com.dravivo.webui.actions.client

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}
import org.json.JSONObject
import com.dravivo.webui.requesthandling.ClientContext
import com.dravivo.webui.{QueryResult, RetrieveUtils, WebUIException}
import com.dravivo.webui.actions.ActionUtil
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.jsonserialization.XASJsonProtocol._
import com.dravivo.webui.model.forms.ModelRetrievalQuery
import spray.json._

import scala.collection.JavaConverters._

class RetrieveByQueryAction(webUI: WebUI, core: InternalCore) extends ((Context, JSONObject) => Either[Int, JsObject]) {
	private val schemeManager: SchemeManager = webUI.getRuntime.getMainComponent.schemeManager
	private val utils = new RetrieveUtils(core, schemeManager)

	def apply(context: Context, params: JSONObject): Either[Int, JsObject] = {
		// The constraint is appended to the query's XPath as raw text, so it must be a valid
		// continuation. The empty default leaves the XPath unchanged.
		val xpathConstraint = params.optString("constraint", "")
		val queryId = params.getString("queryId")
		val currentObjectId: Option[String] = Option(params.optString("context")).filter(_.nonEmpty)
		val options = Option(params.optJSONObject("options")).getOrElse(new JSONObject())
		// When the options leave them out, offset and amount stay -1 and are passed on as they
		// are.
		val offset = options.optLong("offset", -1)
		val amount = options.optLong("amount", -1)

		// A Left from the query lookup passes through unchanged, and only a found query is
		// retrieved.
		QueryUtil.getXpathQuery(webUI, context, queryId).map { query =>
			try {
				val xpath = expandXPath(query.getXPath, currentObjectId)
				val sort: Seq[(String, ISortExpression.SortDirection)] = ActionUtil.parseSortSpec2(options, "sort")
				if (query.getUsedAssociations.isEmpty)
					retrieveWithoutSchema(context, xpath + xpathConstraint, offset, amount, sort)
				else
					retrieveWithSchema(context, xpath + xpathConstraint, query, offset, amount, sort)

			} catch {
				// Any failure inside, including a missing context parameter, is wrapped with the
				// widget and page names.
				case x: Exception =>
					throw new WebUIException("Exception while retrieving data for list widget '" + query.getWidgetName + "' on page '" + query.getPageName + "'", x)

			}
		}
	}

	private def expandXPath(xpath: String, currentObjectId: Option[String]) = {
		// Every occurrence, brackets included, is replaced. For example, "[%CurrentObject%]" with
		// context "abc" becomes "abc".
		if (xpath.contains("[%CurrentObject%]"))
			currentObjectId match {
				case Some(guid) => xpath.replace("[%CurrentObject%]", guid)
				case None => throw new WebUIException("Context parameter is not passed when required")
			}
		else
			xpath
	}

	private def retrieveWithoutSchema(context: Context, xpath: String, offset: Long, amount: Long, sortParams: Seq[(String, ISortExpression.SortDirection)]): JsObject = {
		val objectType = ActionUtil.getObjectType(xpath)
		val schema = core.createRetrievalSchema()
		schema.setMetaObjectName(objectType)
		schema.setAmount(amount)
		schema.setOffset(offset)
		sortParams.foreach {
			case (attribute, direction) => schema.addSortExpression(attribute, direction)
		}
		// An absent result table yields no rows and a count of 0.
		val resultsTable = utils.retrieveByXPathRaw(context, xpath, schema, returnCount = true, includeCalculatedAttributes = false)
		val rows = resultsTable.toList.flatMap(_.getRows.asScala.toList)
		val resultIds = rows.map(_.getPrimaryKeyValue.asInstanceOf[IDravivoIdentifier])
		val allObjects = rows.map(schemeManager.getInstance(context, _))

		toResult(context, resultsTable.map(_.getTotalRowCount).getOrElse(0L), resultIds, allObjects)
	}

	private def retrieveWithSchema(context: Context, xpath: String, query: ModelRetrievalQuery, offset: Long, amount: Long, sortParams: Seq[(String, ISortExpression.SortDirection)]): JsObject = {
		val QueryResult(count, requestedObjectIds, allObjects) = utils.retrieveByXPath(context, xpath, query, offset, amount, sortParams)
		toResult(context, count, requestedObjectIds, allObjects)
	}

	private def toResult(context: Context, count: Long = 0, ids: Iterable[IDravivoIdentifier] = Nil, objects: Iterable[IDravivoObject] = Nil): JsObject = {
		// The cast throws unless the action runs with a ClientContext.
		context.asInstanceOf[ClientContext].state().addResultObjects(objects.toSeq)

		JsObject(
			"resultGuids" -> ids.toJson,
			"count" -> count.toJson)
	}
}
