/*
 * Rebuilds a platform object from the JSON shape that MxObjectToJson writes. toMxObject creates an
 * instance of the named type under a sudo clone of the context, restores its id and state, then
 * hands each entry of "members" to setObjectMember. That method looks up the member's meta type
 * through determineMemberType and picks how to restore the initial and current values, then
 * applies the member and value states. JSON nulls become None through the implicit asOption, and
 * typed decoding is done in primitiveFromJson, refFromJson and refSetFromJson.
 */
package com.dravivo.webui.backgroundjob

import java.math.BigDecimal
import java.nio.charset.StandardCharsets
import java.util.Date

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.objectmanagement.{DravivoIdentifier, DravivoObject, DravivoObject => DravivoObjectImpl, DravivoObjectMember => DravivoObjectMemberImpl}
import com.dravivo.basis.objectmanagement.member.DravivoHashStringImpl
import com.dravivo.core.objectmanagement.member.{DravivoObjectReference, DravivoObjectReferenceSet}
import com.dravivo.systemwideinterfaces.core.IDravivoObject.ObjectState
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember.{MemberState, MemberValueState}
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject, IMetaPrimitive}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.json.{JSONArray, JSONObject}
import org.apache.commons.codec.binary.Base64
import scala.collection.JavaConverters.{asScalaIteratorConverter, collectionAsScalaIterableConverter, mutableSetAsJavaSetConverter, seqAsJavaListConverter}
import scala.collection.mutable

trait JsonToMxObject {
  def toMxObject(jsonObject: JSONObject, initialContext: Context): IDravivoObject
}

object JsonToMxObject extends JsonToMxObject {

  def toMxObject(jsonObject: JSONObject, initialContext: Context): IDravivoObject = {

    // Lookups and member writes below run against this sudo clone rather than the caller's
    // context. It and the component are implicits picked up by setObjectMember, toMxId and the
    // reference decoders.
    implicit val sudoContext: Context = initialContext.createSudoClone
    implicit val localComponent = initialContext.getSession.getComponent

    // The instance is created from the serialized type name, then its id and state are overwritten
    // with the serialized ones.
    val mxObject = localComponent.schemeManager
      .getInstance(sudoContext, jsonObject.getString("type"))
      .asInstanceOf[DravivoObjectImpl]
    mxObject.setId(toMxId(jsonObject.getLong("id")))
    mxObject.setState(ObjectState.valueOf(jsonObject.getString("state")))
    // Each entry of members must be a nested JSONObject. Any other value, including
    // JSONObject.NULL, aborts the decode with IllegalArgumentException.
    jsonObject
      .getJSONObject("members")
      .foreach({
        case (memberName, memberObject: JSONObject) =>
          setObjectMember(mxObject, memberName, memberObject)
        case value =>
          throw new IllegalArgumentException("was expecting a JSONObject as member but received something else '" + value + "'")
      })
    mxObject
  }

  /**
   * Lets memberObject.get(...) be passed where Option[Any] is expected: JSONObject.NULL and a Java
   * null both become None, and anything else becomes Some(value).
   */
  private implicit def asOption(value: Any): Option[Any] = {
    if (JSONObject.NULL == value)
      None
    else
      Option(value)
  }

  private def setObjectMember(mxObject: DravivoObject, memberName: String, memberObject: JSONObject)(implicit sudoContext: IContext, localComponent: LocalComponent): Unit = {

    val member = mxObject
      .getMember(sudoContext, memberName)
      .asInstanceOf[DravivoObjectMemberImpl[Any]]
    // Virtual members are skipped entirely, so neither their values nor their states are restored.
    if (!member.isVirtual) {
      determineMemberType(mxObject.getMetaObject, memberName) match {
        // For hash strings, originalValue becomes the initial hash and value the current hash,
        // plus the separate isEmpty flag that the writer emits only for hash string members.
        case metaPrimitive: IMetaPrimitive if metaPrimitive.getType == PrimitiveType.HashString =>
          val mxHashString = member
            .asInstanceOf[DravivoHashStringImpl]
          mxHashString
            .setInitialHash(valueFromJson(mxObject.getMetaObject, memberName, memberObject.get("originalValue")).asInstanceOf[String])
          mxHashString
            .setHash(sudoContext, valueFromJson(mxObject.getMetaObject, memberName, memberObject.get("value")).asInstanceOf[String])
          mxHashString.setIsEmpty(memberObject.getBoolean("isEmpty"))
        // Auto numbers get only their initial value; the JSON "value" field is not read for them.
        case metaPrimitive: IMetaPrimitive if metaPrimitive.getType == PrimitiveType.AutoNumber =>
          member.setInitialValue(valueFromJson(mxObject.getMetaObject, memberName, memberObject.get("originalValue")))
        // A reference decodes to an identifier, or to null when the JSON holds null. The current
        // value is set through setValueFromDeserialization.
        case metaAssociation: IMetaAssociation if metaAssociation.getType == IMetaAssociation.AssociationType.REFERENCE =>
          member.setInitialValue(refFromJson(memberObject.get("originalValue")))
          member.asInstanceOf[DravivoObjectReference]
            .setValueFromDeserialization(sudoContext, refFromJson(memberObject.get("value")))
        // The initial value is kept as a list, while the current value is a LinkedHashSet that
        // keeps array order but drops repeated ids: [5, 7, 5] becomes {5, 7}.
        case metaAssociation: IMetaAssociation if metaAssociation.getType == IMetaAssociation.AssociationType.REFERENCESET =>
          member.setInitialValue(refSetFromJson(memberObject.get("originalValue")).toList.asJava)
          member
            .asInstanceOf[DravivoObjectReferenceSet]
            .setValueFromDeserialization(sudoContext, mutable.LinkedHashSet(refSetFromJson(memberObject.get("value")): _*).asJava)
        // Remaining members are decoded by valueFromJson, with originalValue as the initial value
        // and value as the current one.
        case _ =>
          member
            .setInitialValue(valueFromJson(mxObject.getMetaObject, memberName, memberObject.get("originalValue")))
          member.setValue(sudoContext, valueFromJson(mxObject.getMetaObject, memberName, memberObject.get("value")), false)
      }

      // States are applied after the value writes, so the serialized names are the last ones set;
      // valueOf needs the exact constant name from the JSON.
      member.setState(MemberState.valueOf(memberObject.getString("state")))
      member.setMemberValueState(MemberValueState.valueOf(memberObject.getString("memberValueState")))
    }
  }

  private def toMxId(id: Long)(implicit localComponent: LocalComponent): DravivoIdentifier = {
    new DravivoIdentifier(localComponent, id)
  }

  /**
   * Looks up the member's meta type again and decodes only primitives; a None result becomes null
   * for the setters.
   */
  private def valueFromJson(metaObject: IMetaObject, memberName: String, value: Option[Any]): Any = {
    determineMemberType(metaObject, memberName) match {
      case metaPrimitive: IMetaPrimitive =>
        primitiveFromJson(metaPrimitive, value).orNull
    }
  }

  /**
   * Tries the primitive, then the parent association, then the child association of that name.
   * Returns the first that is non-null, or null when none matches.
   */
  private def determineMemberType(metaObject: IMetaObject, memberName: String): Any = {
    asOption(metaObject.getMetaPrimitive(memberName))
      .orElse(asOption(metaObject.getMetaAssociationParent(memberName)))
      .orElse(asOption(metaObject.getMetaAssociationChild(memberName)))
      .orNull
  }

  private def primitiveFromJson(metaPrimitive: IMetaPrimitive, value: Option[Any]): Option[Any] = {
    def castToLong(v: Any): Long = {
      v.asInstanceOf[Number].longValue
    }

    def castToDouble(v: Any): Double = {
      v.asInstanceOf[Number].doubleValue
    }

    // Decoding is chosen by the declared primitive type, not by the JSON value's own type.
    value.map({ v =>
      metaPrimitive.getType match {
        // DateTime arrives as epoch milliseconds.
        case PrimitiveType.DateTime =>
          new Date(v.asInstanceOf[Number].longValue())
        // Binary arrives as Base64 text, which is decoded to bytes and wrapped as a
        // WrappedArray.ofByte.
        case PrimitiveType.Binary =>
          new mutable.WrappedArray.ofByte(Base64
            .decodeBase64(v.asInstanceOf[String].getBytes(StandardCharsets.UTF_8)))
        // Decimals are parsed from their text, so "12.50" keeps its scale of 2 rather than passing
        // through a double.
        case PrimitiveType.Decimal =>
          new BigDecimal(v.toString)
        // longValue truncates a fractional number: 3.9 gives 3.
        case PrimitiveType.Long =>
          castToLong(v)
        case PrimitiveType.AutoNumber =>
          castToLong(v)
        case PrimitiveType.Float =>
          castToDouble(v)
        case PrimitiveType.Currency =>
          castToDouble(v)
        // All other primitive types pass through unchanged.
        case _ =>
          v
      }
    })
  }

  /**
   * A JSON null gives null. Otherwise the number is read as a long and wrapped as an identifier of
   * the local component.
   */
  private def refFromJson(value: Option[Any])(implicit localComponent: LocalComponent): DravivoIdentifier = {
    value
      .map(_.asInstanceOf[Number].longValue)
      .map(toMxId)
      .orNull
  }

  /**
   * A missing or null array gives an empty sequence; each element must be a Number.
   */
  private def refSetFromJson(value: Option[Any])(implicit localComponent: LocalComponent): Seq[DravivoIdentifier] = {
    value
      .map(_.asInstanceOf[JSONArray].map(_.asInstanceOf[Number].longValue).map(toMxId))
      .getOrElse(Nil)
  }

  /**
   * Walks keys with a two-argument function, passing values raw, so JSONObject.NULL reaches the
   * caller unchanged.
   */
  private implicit class JSONObjectExt(jsonObject: JSONObject) {
    def foreach(f: (String, Any) => Unit): Unit = {
      jsonObject
        .keys()
        .asScala
        .foreach(k => f(k, jsonObject.get(k)))
    }
  }

  /**
   * Maps JSONArray elements through toCollection into a Scala Seq.
   */
  private implicit class JSONArrayExt(jsonArray: JSONArray) {
    def map[B](f: Any => B): Seq[B] = {
      jsonArray.toCollection.asScala.map(f).toSeq
    }
  }
}
