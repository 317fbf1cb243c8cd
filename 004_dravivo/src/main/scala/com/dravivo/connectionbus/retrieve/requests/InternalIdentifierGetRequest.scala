/*
 * Collects numeric object identifiers and turns them into a parsed OQL get request. The upper 16
 * bits of the first identifier are looked up in entityNamesById to find the entity name. The query
 * parser then builds an ID-list select over all collected identifiers. Identifiers must be added
 * before getSuitableRequest is called, or it throws. Log and trace output list the identifiers one
 * per line.
 */
package com.dravivo.connectionbus.retrieve.requests

import com.dravivo.basis.connectionbus.requests.types.IdentifierGetRequest
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.queryparser.{QueryParser, SelectResult}
import com.dravivo.connectionbus.retrieve.InternalGetRequest
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}
import java.lang.System.lineSeparator

import scala.collection.mutable.ListBuffer

class InternalIdentifierGetRequest(private[this] val queryParser: QueryParser, private[this] val entityNamesById: Map[Short, String]) extends InternalGetRequest with IdentifierGetRequest {

  /**
   * Kept in insertion order, with duplicates kept; every entry goes into the ID-list query.
   */
  private val identifiers = ListBuffer[Long]()

  override def addIdentifier(identifier: IDravivoIdentifier): Unit = {
    identifiers += identifier.toLong
  }

  def addIdentifiers(identifiers: Seq[Long]): Unit = {
    this.identifiers ++= identifiers
  }

  def getIdentifiers: List[Long] = {
    identifiers.toList
  }

  // The entity type id is stored in the upper 16 bits of an identifier
  private def getEntityTypeName: Option[String] = {
    for {
      // Only the first identifier decides the entity type: GetRequestHandler gives ids of several
      // entities to one request per entity.
      id <- identifiers.headOption
      // Arithmetic shift, then truncation to 16 bits; for example, id (3L << 48) | 7 gives typeId
      // 3.
      typeId = (id >> 48).asInstanceOf[Short]
      typeName <- entityNamesById.get(typeId)
    } yield typeName
  }

  /**
   * Copies the shared request settings into a new OQL request, then attaches the parsed ID-list
   * select together with its explicit parameter map.
   */
  override def getSuitableRequest(context: IContext): InternalOqlGetRequest = {
    def createRequest(entityTypeName: String): InternalOqlGetRequest = {
      val newRequest = new InternalOqlGetRequest()
      InternalGetRequest.copy(this, newRequest)
      val (select, explicitParameterMap) = queryParser.parseIDListQuery(entityTypeName, getIdentifiers)
      newRequest.setParsedQuery(new SelectResult(select, explicitParameterMap))
      newRequest
    }

    getEntityTypeName match {
      case Some(a) => createRequest(a)
      case None => throw new ConnectionBusRuntimeException("No entity type known. Maybe there are no identifiers added yet.")
    }
  }

  override def createLogLine = logLine("Identifiers", toLogString(showClassName = false))

  private def toLogString(showClassName: Boolean): String = {
    val classNameText = if (showClassName) s"${getClass.getSimpleName}$lineSeparator" else ""
    // For ids 5 and 9 this gives a line separator and a tab before each id; an empty buffer gives
    // an empty string, so the output is just braces around one line separator.
    val identifierText = if (identifiers.nonEmpty) identifiers.mkString(s"$lineSeparator\t", s"$lineSeparator\t", "") else ""
    s"$classNameText{$identifierText$lineSeparator}"
  }

  /**
   * Interpolates the Option itself, so the text shows Some(name) or None.
   */
  override def toString: String = s"${getClass.getSimpleName}:  Object type: ${getEntityTypeName}"

  override def toTraceString = toLogString(true)
}
