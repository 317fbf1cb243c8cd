package com.dravivo.datastorage

import com.dravivo.basis.connectionbus.requests.RetrievalSchema
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

/**
 * An XPath query to retrieve objects, set up step by step (variables, sorting, paging, schema)
 * and run by the core (basis.component.InternalCore.createXPathQuery) on execute.
 */
class XPathQuery(val xpath: String, executor: XPathQuery.Executor) {

  private var retrievalSchema: Option[RetrievalSchema] = None
  private var shouldRetrieveCount = false
  private var disableSecurity = false
  private var variables = Vector.empty[(String, AnyRef)]
  private var sorts = Vector.empty[(String, Boolean)]
  private var amount = -1L
  private var offset = 0L

  def setRetrievalSchema(schema: RetrievalSchema): XPathQuery = { retrievalSchema = Option(schema); this }

  def setShouldRetrieveCount(retrieveCount: Boolean): XPathQuery = { shouldRetrieveCount = retrieveCount; this }

  def setDisableSecurity(disable: Boolean): XPathQuery = { disableSecurity = disable; this }

  /** Binds the XPath variable $name (without the $) to a value. */
  def setVariable(name: String, value: Any): XPathQuery = { variables :+= (name -> value.asInstanceOf[AnyRef]); this }

  def addSort(attributePath: String, ascending: Boolean): XPathQuery = { sorts :+= (attributePath -> ascending); this }

  def setAmount(amount: Long): XPathQuery = { this.amount = amount; this }

  def setOffset(offset: Long): XPathQuery = { this.offset = offset; this }

  def getRetrievalSchema: Option[RetrievalSchema] = retrievalSchema
  def getShouldRetrieveCount: Boolean = shouldRetrieveCount
  def getDisableSecurity: Boolean = disableSecurity
  def getVariables: Seq[(String, AnyRef)] = variables
  def getSorts: Seq[(String, Boolean)] = sorts
  def getAmount: Long = amount
  def getOffset: Long = offset

  /** Runs the query in the context and gives the objects it retrieves. */
  def execute(context: IContext): java.util.List[IDravivoObject] = executor.execute(context, this)
}

object XPathQuery {
  trait Executor {
    def execute(context: IContext, query: XPathQuery): java.util.List[IDravivoObject]
  }
}
