/*
 * Serializes a platform object to JSON, using the keys that JsonToMxObject reads: id, type, state
 * and a "members" object keyed by member name. Each member becomes an object with state,
 * memberValueState, value and originalValue, plus isEmpty for hash strings. Values are converted
 * by member kind: references become long ids, reference sets become arrays and primitives become
 * JSON-friendly forms. Absent values become JSONObject.NULL. Member reads go through a sudo clone
 * of the given context.
 */
package com.dravivo.webui.backgroundjob

import java.math.BigDecimal
import java.nio.charset.StandardCharsets
import java.util.Date

import com.dravivo.basis.objectmanagement.{DravivoObject => DravivoObjectImpl, DravivoObjectMember, DravivoObjectMember => DravivoObjectMemberImpl}
import com.dravivo.basis.objectmanagement.member.DravivoHashStringImpl
import com.dravivo.core.objectmanagement.member.{DravivoObjectReference, DravivoObjectReferenceSet}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject, IDravivoObjectMember}
import org.json.{JSONArray, JSONObject}
import org.apache.commons.codec.binary.Base64
import scala.collection.JavaConverters.{collectionAsScalaIterableConverter, mapAsScalaMapConverter}

trait MxObjectToJson {
  def toJson(obj: IDravivoObject, initContext: IContext): JSONObject
}

object MxObjectToJson extends MxObjectToJson {
  def toJson(obj: IDravivoObject, initContext: IContext): JSONObject = {

    implicit val sudoContext: IContext = initContext.createSudoClone

    val mxObject = obj.asInstanceOf[DravivoObjectImpl]

    val jsonObject = new JSONObject
    jsonObject.put("id", idToJson(mxObject.getId))
    jsonObject.put("type", mxObject.getMetaObject.getName)
    jsonObject.put("state", mxObject.getState.toString)
    // JSONObject.put returns the same object, so this last put is also the method's result.
    jsonObject.put("members", membersToJson(mxObject.getMembers(sudoContext).asScala))
  }

  private def membersToJson(members: scala.collection.Map[String, IDravivoObjectMember[_]])(implicit sudoContext: IContext): JSONObject = {
    val jsonObject = new JSONObject()
    members.foreach({
      case (name, member) =>
        jsonObject.put(name, memberToJson(member))
    })
    jsonObject
  }

  private def memberToJson(m: IDravivoObjectMember[_])(implicit sudoContext: IContext): JSONObject = {

    val member = m.asInstanceOf[DravivoObjectMemberImpl[_] with DravivoObjectMember[_]]
    val jsonObject = new JSONObject()
    jsonObject.put("state", member.getState.toString)
    jsonObject.put("memberValueState", member.getMemberValueState(sudoContext).toString)
    jsonObject.put("value", valueToJson(member, Option(member.getValue(sudoContext))))
    jsonObject.put("originalValue", valueToJson(member, Option(member.getOriginalValue(sudoContext))))
    // isEmpty is written only for hash strings, the only member kind whose reader branch reads it.
    if (m.isInstanceOf[DravivoHashStringImpl]) {
      jsonObject.put("isEmpty", member.asInstanceOf[DravivoHashStringImpl].isEmpty)
    }
    jsonObject
  }

  /**
   * Dispatch is on the member's class, not the value's. A None from any branch, including a null
   * member value, becomes JSONObject.NULL, which the reader's asOption turns back into None.
   */
  private def valueToJson(member: DravivoObjectMember[_], value: Option[Any]): Any = {
    member match {
      case _: DravivoObjectReferenceSet =>
        refSetToJson(value.map(_.asInstanceOf[java.util.Collection[IDravivoIdentifier]].asScala))
      case _: DravivoObjectReference =>
        refToJson(value.map(_.asInstanceOf[IDravivoIdentifier]))
      case _ =>
        primitiveToJson(value)
    }
  }.orElse(Some(JSONObject.NULL)).get

  private def refSetToJson(value: Option[Iterable[IDravivoIdentifier]]): Option[JSONArray] = {
    // Ids are appended in the collection's iteration order, which the reader keeps when it
    // rebuilds the set.
    def toJsonArray(ids: Iterable[IDravivoIdentifier]): JSONArray = {
      val jsonArray = new JSONArray()
      ids.map(idToJson).foreach(jsonArray.put)
      jsonArray
    }

    value.map(ids => toJsonArray(ids))
  }

  private def refToJson(value: Option[IDravivoIdentifier]): Option[Long] = {
    value.map(id => idToJson(id))
  }

  /**
   * Dates become epoch milliseconds and byte arrays become Base64 text. BigDecimal becomes its
   * string so no digits are lost, e.g. 0.10 stays "0.10". Other values go in unchanged.
   */
  private def primitiveToJson(value: Option[Any]): Option[Any] = {
    value.map {
      case date: Date =>
        date.getTime
      case bytes: Array[Byte] =>
        new String(Base64.encodeBase64(bytes), StandardCharsets.UTF_8)
      case decimal: BigDecimal =>
        decimal.toString
      case other =>
        other
    }
  }

  /**
   * Identifiers are written as their long value, the form that toMxId rebuilds on the reading
   * side.
   */
  private def idToJson(id: IDravivoIdentifier): Long = {
    id.toLong
  }
}
