/*
 * Enforces an entity's unique-value rules on a batch of objects, both within the batch and against
 * stored data, and throws a UserException for the first object found in breach. check collects the
 * UniqueValidation rules and hands them to checkUniqueness, which walks the objects in order while
 * keeping a per-attribute set of values already seen. For each value it also calls
 * existsInDatabase, which looks for a stored record through findEntityOnAttribute. That method and
 * the message lookup are protected, so subclasses can replace the database and translation calls.
 */
package com.dravivo.basis.action.user

import java.util.Collections

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.objectmanagement.meta.datavalidation.UniqueValidation
import com.dravivo.basis.value.{DateTimeValue, DravivoValue, NonEmptyValue}
import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.implicits._
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, UserException}
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject

import scala.collection.mutable
import scala.jdk.CollectionConverters._

class UniquenessChecker(context: IContext, component: LocalComponent) {

  def check(mxObjects: List[IDravivoObject], entity: IMetaObject): Unit = {

    def checkUniqueness(validations: List[UniqueValidation]): Seq[DataValidationInfo] = {
      // Shared by all objects in this call, so a value seen on an earlier object counts against
      // every later one.
      val attributeValues = mutable.Map.empty[String, mutable.Set[NonEmptyValue]]

      def containsValue(attrName: String, attrValue: NonEmptyValue) =
        attributeValues.get(attrName).exists(_.contains(attrValue))

      def addValue(attrName: String, attrValue: NonEmptyValue) =
        attributeValues.getOrElseUpdate(attrName, mutable.Set.empty[NonEmptyValue]).add(attrValue)

      // Order matters: if objects A and B both hold "x", A passes the in-batch check and only B is
      // flagged, unless the database already holds "x".
      mxObjects.flatMap {
        mxObject =>
          val objectGuid = mxObject.getId.toLong
          val dvInfo = new DataValidationInfo(objectGuid)
          validations.foreach {
            validation =>
              val attributeName = validation.getMetaPrimitive.getName
              // Values that toOption turns into nothing are skipped, so empty attributes never
              // count as duplicates.
              val attributeValue = mxObject.get(attributeName, context.createSudoClone).toOption
              attributeValue.foreach {
                value =>
                  // Did the current attribute appear before with the same value.
                  if (containsValue(attributeName, value) ||
                    // Check the database.
                    existsInDatabase(entity, attributeName, objectGuid, value)) {
                    dvInfo.addErrorField(attributeName, getInternationalizedString(context, validation.i18nMessageKey),
                      Collections.singletonList(validation))
                  }
                  // The value is recorded even after an error, so later objects with it are also
                  // flagged.
                  addValue(attributeName, value)
              }
          }
          if (dvInfo.errorFields.isEmpty) None
          else Some(dvInfo)
      }
    }

    val dvInfos = checkUniqueness(entity.getDataValidations.asScala.collect { case v: UniqueValidation => v }.toList)

    // Throw a user exception if we have one or more data validation error info objects.
    dvInfos.headOption.foreach(dvInfo => throw new UserException(dvInfo))
  }

  private[user] def existsInDatabase(entity: IMetaObject, attributeName: String, objectGuid: Long, attributeValue: DravivoValue) = {
    // Date-times are matched as their epoch-millisecond number; other values go through
    // String.valueOf.
    val attributeValueToString = attributeValue match {
      case dateTime: DateTimeValue => dateTime.value.getTime.toString
      case _ => String.valueOf(attributeValue.get)
    }
    val result = findEntityOnAttribute(context, entity, attributeName, attributeValueToString)
    // Only the first match is compared, and a match on the object's own id is not a conflict, as
    // when an object is saved again.
    result.nonEmpty && result.head.getId.toLong != objectGuid
  }

  protected def getInternationalizedString(context: IContext, i18NMessageKey: String): String = {
    component.core.getInternationalizedString(context, i18NMessageKey)
  }

  protected def findEntityOnAttribute(context: IContext, queryEntity: IMetaObject, attributeName: String,
                                      attributeValueToString: String): Seq[IDravivoObject] = {
    // Uses the highest super entity that has the attribute, else the entity itself
    def findQueryEntity(entity: IMetaObject, attributeName: String): String = {
      val superEntities = entity.getSuperObjects.asScala
      val highestEntityWithAttribute = superEntities.reverse.find(_.getMetaPrimitive(attributeName) != null)
      highestEntityWithAttribute.map(_.getName).getOrElse(entity.getName)
    }

    val retrievalSchema = component.connectionBus.createRetrievalSchema
    // The doubled dollar sign leaves a literal query variable, bound by setVariable below, so the
    // value is not spliced into the query text.
    val query = s"//${findQueryEntity(queryEntity, attributeName)}[$attributeName=$$attributeValue]"
    val result = component.core.createXPathQuery(query)
      .setRetrievalSchema(retrievalSchema)
      .setShouldRetrieveCount(false)
      .setDisableSecurity(true)
      .setVariable("attributeValue", attributeValueToString)
      .execute(context)

    result.asScala.toSeq
  }

}
