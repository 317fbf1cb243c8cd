package com.dravivo.queryparser.autonumber

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.datastorage.model.Model.ModelAttributeType
import com.dravivo.datastorage.model.{MemberDataType, Model}
import com.dravivo.datastorage.query.expressions.{Attr, AutoNumber}
import com.dravivo.datastorage.query.plans.{Select, Table}

object AutoNumberToOQLConverter {
  /**
    * @param model         Defines the data model.
    * @param entityName    Entity of which the current autonumber value is requested.
    * @param attributeName Attribute of which the current autonumber value is requested.
    * @return A Select statement querying the autonumber value of the attribute.
    * @throws ConnectionBusRuntimeException When the {@code entityName} or {@code attributeName} is missing from the model or the attribute does not have DataType.Autonumber.
    */
  def convert(model: Model, entityName: String, attributeName: String): Select = {
    val isAutonumber: ModelAttributeType => Boolean = attribute => attribute.dataType.isInstanceOf[MemberDataType.Autonumber]
    def createDataTypeErrorMessage(a: ModelAttributeType): String =
      s"Cannot determine the AutoNumber's next value because the member $entityName.$attributeName is of type ${a.dataType}"
    // The Either chain stops at the first Left, so a missing entity is reported without looking up
    // the attribute.
    val result = for {
      entity <- model.entityTypesByName.get(entityName).toRight(
        s"Entity does not exist: $entityName.")
      attribute <- entity.attributeTypesByName.get(attributeName).toRight(
        s"Member does not exist: $entityName.$attributeName.")
      // Only a type check; the value is discarded and the attribute itself is yielded.
      _ <- if (isAutonumber(attribute)) Right(attribute) else Left(createDataTypeErrorMessage(attribute))
    } yield {
      attribute
    }
    // Any Left message becomes the exception text; only a validated Autonumber attribute reaches
    // createQuery.
    result.fold(a => throw new ConnectionBusRuntimeException(a), createQuery)
  }

  private def createQuery(attribute: ModelAttributeType): Select = {
    Select(AutoNumber(Attr(attribute.name))).from(Table(attribute.parent.name))
  }
}
