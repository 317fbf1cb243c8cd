/*
 * Builds the org.json objects that describe microflow debugger state: event envelopes, a paused
 * microflow's header with its scope variables, and object snapshots with their members.
 * createEventObject calls createPausedMicroflowObject, which passes the scope variables to
 * createVariables; object snapshots go through createDravivoObject and then createMemberObject for
 * each member. Variables and members share one layout of TYPE and VALUE keys, and date-times also
 * get a SESSION_TIME entry in the session's time zone. A value or member of a class that is not
 * handled throws an exception instead of being skipped.
 */
package com.dravivo.modules.microflowengine.debugger.internal

import java.text.SimpleDateFormat
import java.util.{Date, List => JavaList}

import com.dravivo.basis.objectmanagement.DravivoObjectMember
import com.dravivo.core.objectmanagement.member._
import com.dravivo.modules.microflowengine.debugger.DebuggerConstants._
import com.dravivo.modules.microflowengine.debugger.PausedMicroflow
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject, IDravivoObjectMember}
import org.json.{JSONArray, JSONObject}
import com.dravivo.util.timezone.TimeZoneUtil

import scala.collection.JavaConverters._
import scala.language.implicitConversions

object DebuggerJSONGenerator {
  /**
   * Casts to the concrete class so getVirtualCaller and the DravivoObjectReference etc. patterns
   * below apply. A member of any other class fails here with ClassCastException.
   */
  implicit def asDravivoObjectMember(member: IDravivoObjectMember[_]): DravivoObjectMember[_] = member.asInstanceOf[DravivoObjectMember[_]]

  /**
   * Returns {VALUE: NULL} for a null object; otherwise ID, ENTITY and STATE, plus a "members" map
   * keyed by member name when createMembers is set.
   */
  def createDravivoObject(mxObject: IDravivoObject, context: IContext, createMembers: Boolean, currentMicroflowName: String): JSONObject = {
    val jsonObject = new JSONObject

    Option(mxObject) match {
      case Some(_) =>
        addMxObjectProperties(mxObject, jsonObject)

        if (createMembers) {
          // Members are listed and serialized with the sudo clone, not with the caller's context.
          val sudoContext = context.createSudoClone()
          val membersObject = new JSONObject
          mxObject.getMembers(sudoContext).values().asScala
            .filter(member => {
              // A member with no virtual caller is always kept. A
              // member with a caller is dropped when that caller is the current microflow.
              member.getVirtualCaller match {
                case null => true
                case caller => caller != currentMicroflowName
              }
            })
            .foreach(member => {
              membersObject.put(member.getName, createMemberObject(member, sudoContext))
            })

          jsonObject.put("members", membersObject)
        }

      case None =>
        jsonObject.put(VALUE, NULL)
    }

    jsonObject
  }

  def createPausedMicroflowObject(pausedMicroflow: PausedMicroflow): JSONObject = {
    // Map + replaces any scope variable already named "currentUser" with the context's current
    // user object.
    val scopeVariables = pausedMicroflow.scopeVariables + ("currentUser" -> pausedMicroflow.context.getCurrentUserObject)

    val content = new JSONObject()
    content.put(DEBUG_ID, pausedMicroflow.debugId)
    content.put(MICROFLOW_ID, pausedMicroflow.microflowId)
    content.put(MICROFLOW_NAME, pausedMicroflow.microflowName)
    content.put(OBJECT_ID, pausedMicroflow.objectId)
    content.put("object_name", pausedMicroflow.objectName)
    content.put("variables", createVariables(scopeVariables, pausedMicroflow.context))

    val metaInfo = pausedMicroflow.metaInfo
    // Add iteration info for a loop
    if (metaInfo.has("iteration") && metaInfo.has("iterations")) {
      val iterations = new JSONObject()
      iterations.put(CURRENT, metaInfo.getInt("iteration"))
      iterations.put(TOTAL, metaInfo.getInt("iterations"))

      content.put(ITERATIONS, iterations)
    }

    content
  }

  /**
   * The result is the value of the last put in the chosen branch, which org.json returns as
   * eventObject itself. A paused event stores its payload under DATA, while the other two events
   * carry only a TYPE entry.
   */
  def createEventObject(event: Event): JSONObject = {
    val eventObject = new JSONObject()

    event match {
      case PausedMicroflowEvent(pausedMicroflow) =>
        eventObject.put(EVENT_TYPE, PAUSED_MICROFLOW)
        eventObject.put(DATA, createPausedMicroflowObject(pausedMicroflow))

      case StopDebuggingEvent =>
        eventObject.put(TYPE, STOP_DEBUGGING)

      case SessionTakeoverEvent =>
        eventObject.put(TYPE, SESSION_TAKEOVER)
    }
  }

  /**
   * Each entry becomes a small descriptor keyed by the variable name; objects and lists are
   * summarized, not expanded, so no members or list items appear here.
   */
  private[internal] def createVariables(variables: scala.collection.Map[String, Object], context: IContext): JSONObject = {
    val variablesObject = new JSONObject()

    for (entry <- variables) {
      val variable = new JSONObject()
      val scopeObject = entry._2
      scopeObject match {
        case null => variable.put(TYPE, NULL)

        case dravivoObject: IDravivoObject =>
          variable.put(TYPE, OBJECT)
          addMxObjectProperties(dravivoObject, variable)

        // Java and Scala lists are both reported only by their element count, so an empty list
        // gives SIZE 0.
        case list: JavaList[_] =>
          variable
            .put(TYPE, LIST)
            .put(SIZE, list.size())

        case list: List[_] =>
          variable
            .put(TYPE, LIST)
            .put(SIZE, list.size)

        // Anything not matched above must be a supported primitive, or addPrimitiveTypeAndValue
        // throws.
        case _ => addPrimitiveTypeAndValue(variable, scopeObject, context)
      }

      variablesObject.put(entry._1, variable)
    }

    variablesObject
  }

  private def addPrimitiveTypeAndValue(variable: JSONObject, obj: Object, context: IContext): JSONObject = {
    obj match {
      case string: String =>
        variable
          .put(TYPE, STRING)
          .put(VALUE, string)
      case integer: Integer =>
        variable
          .put(TYPE, INTEGER)
          .put(VALUE, integer.intValue())
      case long: java.lang.Long =>
        variable
          .put(TYPE, LONG)
          .put(VALUE, long.longValue())
      case double: java.lang.Double =>
        variable
          .put(TYPE, DOUBLE)
          .put(VALUE, double.doubleValue())
      case boolean: java.lang.Boolean =>
        variable
          .put(TYPE, BOOLEAN)
          .put(VALUE, boolean.booleanValue())
      // toString keeps every digit of the BigDecimal, for example 12.50 stays "12.50" instead of
      // being turned into a JSON double.
      case decimal: java.math.BigDecimal =>
        variable
          .put(TYPE, DECIMAL)
          .put(VALUE, decimal.toString)
      case dateTime: java.util.Date =>
        variable.put(TYPE, DATE_TIME)
        addDateTimeProperties(dateTime, variable, context)
      case enumValue: IMetaEnumValue =>
        variable.put(TYPE, ENUM)
        variable.put(ENUMERATION_NAME, enumValue.getEnumeration.getName)
        variable.put(VALUE, enumValue.getIdentifier)
      // Reached for value classes with no case above, for example a Float or a Short, so one
      // unsupported variable fails the whole variables object.
      case _ => throw new DravivoRuntimeException(s"Unknown variable type: ${obj.getClass}")
    }
  }

  /**
   * Formatters are built on each call, so no SimpleDateFormat instance is shared between calls.
   * VALUE is UTC with no offset and SESSION_TIME carries the session offset; for example, noon UTC
   * in a +02:00 session gives "… 12:00:00.000" and "… 14:00:00.000 +0200".
   */
  private def addDateTimeProperties(date: Date, jsonObject: JSONObject, context: IContext): JSONObject = {
    val sdfSession = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z")
    sdfSession.setTimeZone(TimeZoneUtil.getSessionTimeZone(context))

    val sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
    sdf.setTimeZone(TimeZoneUtil.getUTCTimeZone())

    jsonObject
      .put(VALUE, sdf.format(date))
      .put(SESSION_TIME, sdfSession.format(date))
  }

  private def addMxObjectProperties(mxObject: IDravivoObject, jsonObject: JSONObject): JSONObject = {
    jsonObject
      .put(ID, mxObject.getId.toLong())
      .put(ENTITY, mxObject.getType)
      .put(STATE, mxObject.getState)
  }

  /**
   * TYPE is always set; VALUE is left out when the member's value is null.
   */
  private[internal] def createMemberObject(member: IDravivoObjectMember[_], context: IContext): JSONObject = {
    val memberObject = new JSONObject()

    // Skipping null keeps VALUE absent rather than storing a null entry.
    def addValue(valueType: String, value: Object): Unit = {
      memberObject.put(TYPE, valueType)
      Option(value) match {
        case Some(value) => memberObject.put(VALUE, value)
        case None => // do nothing
      }
    }

    member match {
      case referenceMember: DravivoObjectReference =>
        val refId = referenceMember.getValue(context)
        // createIdObject gives null for a missing reference, so an empty reference has only TYPE
        // REFERENCE.
        addValue(REFERENCE, createIdObject(refId))

      case referenceSetMember: DravivoObjectReferenceSet =>
        val idArray = new JSONArray()
        // An empty reference set still produces an empty array under VALUE.
        referenceSetMember.getValue(context).asScala.foreach(refId => {
          idArray.put(createIdObject(refId))
        })
        addValue(REFERENCE_SET, idArray)

      case _: DravivoDateTime =>
        memberObject.put(TYPE, DATE_TIME)
        // The raw value is cast to Date; with no value the member has TYPE DATE_TIME and neither
        // VALUE nor SESSION_TIME.
        Option(member.getValue(context)).map(_.asInstanceOf[Date]) match {
          case Some(value) => addDateTimeProperties(value, memberObject, context)
          case None => // do nothing
        }

      case enumMember: DravivoEnum =>
        memberObject.put(ENUMERATION_NAME, enumMember.getEnumeration.getName)
        addValue(ENUM, enumMember.getValue(context))

      case _: DravivoDecimal =>
        memberObject.put(TYPE, DECIMAL)
        Option(member.getValue(context)) match {
          case Some(value) => memberObject.put(VALUE, value.toString)
          case None => // do nothing
        }

      case hashStringMember: DravivoHashString =>
        addValue(HASH_STRING, hashStringMember.getValue(context))

      case booleanMember: DravivoBoolean =>
        addValue(BOOLEAN, booleanMember.getValue(context))

      case intMember: DravivoInteger =>
        addValue(INTEGER, intMember.getValue(context))

      case longMember: DravivoLong =>
        addValue(LONG, longMember.getValue(context))

      case stringMember: DravivoString =>
        addValue(STRING, stringMember.getValue(context))

      case autoNumberMember: DravivoAutoNumber =>
        addValue(AUTO_NUMBER, autoNumberMember.getValue(context))

      // Binary content is never written; only the type is reported.
      case _: DravivoBinary =>
        memberObject.put(TYPE, BINARY)

      case _ =>
        // Unlike addPrimitiveTypeAndValue, this path throws DebuggerException, so one unmatched
        // member class aborts the snapshot of the whole object.
        throw new DebuggerException(s"Unknown DravivoObjectMember type: ${member.getClass}")
    }

    memberObject
  }

  /**
   * Pairs the numeric id with its object type, or returns null for a null identifier so that
   * callers can leave the value out.
   */
  private def createIdObject(mxId: IDravivoIdentifier): JSONObject = {
    Option(mxId) match {
      case Some(mxId) =>
        new JSONObject()
          .put(MXOBJECT_ID, mxId.toLong)
          .put(TYPE, mxId.getObjectType)

      case None =>
        null
    }
  }

}
