/*
 * Turns domain entity and member names into database names, and builds the selector locations that
 * describe selected columns. MapperDatabaseNameMapper resolves table, column and sequence names
 * through Mapper and the domain model. Its selector locations carry key flags, a meta object name,
 * a meta primitive and security column info. IdentityNameMapper keeps names as given, joins them
 * with "/" and builds bare SelectorLocations. ConverterMapper exposes one object through both
 * interfaces.
 */
package com.dravivo.connectionbus.retrieve.queryconverters.tolegacyquery

import com.dravivo.connectionbus.IDomainModelUtil
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.retrieve.query.mapping.DsSelectorLocation
import com.dravivo.connectionbus.retrieve.query.oql.{SelectColumnInfo, SelectorLocation}
import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.model.Model._
import com.dravivo.datastorage.query.associations.AssociationColumn
import com.dravivo.datastorage.query.mapping.DatabaseNameMapper

import scala.collection.JavaConverters._

object DatabaseSpecificNameMapping {

  /**
   * Builds the selector location for one selected model member; the flags control key marking and
   * which schema details are attached.
   */
  trait LocationMapper {
    def createSelectorLocation(modelMember: ModelMemberType, name: String, tableAlias: Option[String],
                              attributeIsPresentInAssociationSchema: Boolean, noStarsOrStarsWithSchema: Boolean,
                              primitiveType: PrimitiveType, isPrimaryKey: Boolean = false): SelectorLocation
  }

  class MapperDatabaseNameMapper(mapper: Mapper, domainModelUtil: IDomainModelUtil) extends DatabaseNameMapper with LocationMapper {
    override def getTableName(name: String): String = mapper.getTableName(name)

    override def getColumnName(tableName: String, memberName: String, alias: Option[String]): String =
      // The alias replaces the mapped table name as prefix. With alias Some("t1") the result is
      // "t1." plus the mapped column; with None it is the mapped table name, a dot, then the
      // column.
      alias.getOrElse(getTableName(tableName)) + "." + columnName(tableName, memberName)

    /** The name of the sequence of an auto number attribute. */
    def getSequenceName(entityName: String, memberName: String): String =
      // Both sequence arguments are already mapped: the table name through the Mapper and the
      // column through columnName.
      mapper.getSequenceName(getTableName(entityName), columnName(entityName, memberName))

    /**
     * The mapped column of a member of an entity, or of the parent or child column of an
     * association table; any other name keeps its member name.
     */
    private def columnName(tableName: String, memberName: String): String =
      // A failing or null entity lookup falls through to an association lookup. The association's
      // parent and child column names map to the Mapper's parent and child columns. Anything else
      // is returned unchanged.
      scala.util.Try(domainModelUtil.getPersistableMetaObject(tableName)).toOption.flatMap(Option(_)) match {
        case Some(metaObject) => mapper.getColumnName(metaObject.getModelGUID, metaObject.getName, memberName)
        case None => Option(domainModelUtil.getMetaAssociation(tableName)) match {
          case Some(association) if memberName == AssociationColumn.ParentColumnName => mapper.getParentColumnName(association)
          case Some(association) if memberName == AssociationColumn.ChildColumnName => mapper.getChildColumnName(association)
          case _ => memberName
        }
      }

    /**
     * Foreign key means an id attribute that is not treated as the primary key, so a primary-key
     * column is never also flagged as a foreign key.
     */
    override def createSelectorLocation(modelMember: ModelMemberType,
                                        name: String,
                                        tableAlias: Option[String],
                                        attributeIsPresentInAssociationSchema: Boolean,
                                        noStarsOrStarsWithSchema: Boolean,
                                        primitiveType: PrimitiveType,
                                        treatAsPrimaryKey: Boolean = false): SelectorLocation = {
      // Primary key columns are qualified with the parent entity name; other columns keep
      // the bare member name.
      new DsSelectorLocation(name)
        .setColumnName(if (treatAsPrimaryKey) {
          // For a parent entity "Order" with member "id" this gives "Order.id"; a non-key member
          // stays "id".
          modelMember.parent.name + "." + modelMember.name
        } else {
          modelMember.name
        })
        .setPrimaryKey(treatAsPrimaryKey)
        .setForeignKey(modelMember.isIdAttribute && !treatAsPrimaryKey)
        .setMetaObjectName(determineMetaObjectName(treatAsPrimaryKey, modelMember, attributeIsPresentInAssociationSchema))
        .setMetaPrimitive(domainModelUtil.getPersistableMetaObject(modelMember.parent.name).getMetaPrimitive(modelMember.name))
        .setPrimitiveType(primitiveType)
        .setSecurityColumnNames(createSecurityColumnNames(modelMember, attributeIsPresentInAssociationSchema,
          noStarsOrStarsWithSchema, treatAsPrimaryKey, tableAlias))
    }

    // TODO: this may have to be extended for inheritance
    private def determineMetaObjectName(treatAsPrimaryKey: Boolean,
                                        modelMember: ModelMemberType,
                                        attributeIsPresentInAssociationSchema: Boolean): String = {
      // Yields the parent entity name for a primary key, or for a simple association absent from
      // the association schema; every other member gets null.
      if (treatAsPrimaryKey)
        modelMember.parent.name
      else
        modelMember match {
          case assoc: ModelAssociationType if assoc.isSimple && !attributeIsPresentInAssociationSchema =>
            modelMember.parent.name
          case _ =>
            null
        }
    }

    private def createSecurityColumnNames(modelMember: ModelMemberType,
                                          attributeIsPresentInAssociationSchema: Boolean,
                                          noStarsOrStarsWithSchema: Boolean,
                                          treatAsPrimaryKey: Boolean,
                                          tableAlias: Option[String]): java.util.Set[SelectColumnInfo] = {
      modelMember match {
        // Non-simple associations carry no security columns and get null rather than an empty set.
        case association: ModelAssociationType if !association.isSimple =>
          None.orNull
        case association: ModelAssociationType =>
          // A simple association gets exactly one entry, built from the parent's association meta.
          // The from alias and the parent meta object are set only when the attribute is in the
          // association schema.
          val selectColumnInfo = new SelectColumnInfo(domainModelUtil.getPersistableMetaObject(modelMember.parent.name).getMetaAssociationParent(association.name)) // we have to place one for the object its 'owner'
          Set(if (attributeIsPresentInAssociationSchema) { // check schema and if association in schema:
            selectColumnInfo.setFromAlias(
              tableAlias.getOrElse(getTableName(modelMember.parent.name))
            ).setMetaobject(domainModelUtil.getPersistableMetaObject(modelMember.parent.name)) // place one for the object its 'value' part
          } else {
            selectColumnInfo
          }).asJava
        // A primary-key-only retrieve gets an empty set, not null.
        case _ if treatAsPrimaryKey =>
          // We are doing a retrieve of the PKColumn only for the purpose of retrieveresult.
          Set[SelectColumnInfo]().asJava
        case _ =>
          // A plain attribute always gets a from alias: the table alias if given, otherwise the
          // mapped table name. The parent meta object is attached only when
          // noStarsOrStarsWithSchema holds.
          val selectColumnInfo = new SelectColumnInfo(domainModelUtil.getPersistableMetaObject(modelMember.parent.name).getMetaPrimitive(modelMember.name))
            .setFromAlias(tableAlias.getOrElse(getTableName(modelMember.parent.name)))

          Set(if (noStarsOrStarsWithSchema) {// check schema and if entity in schema:
            selectColumnInfo.setMetaobject(domainModelUtil.getPersistableMetaObject(modelMember.parent.name))
          } else {
            selectColumnInfo
          }).asJava
      }
    }
  }

  /**
   * Used when no database mapping is wanted: tables and members keep their model names.
   */
  object IdentityNameMapper extends DatabaseNameMapper with LocationMapper {
    override def getTableName(name: String): String = name

    override def getColumnName(tableName: String, memberName: String, alias: Option[String]): String =
      // Table "T" with member "m" and no alias gives "T/m"; with alias Some("a") it gives "a/m".
      alias.getOrElse(getTableName(tableName)) + "/" + memberName

    override def createSelectorLocation(modelMember: Model.ModelMemberType, name: String, tableAlias: Option[String],
                          attributeIsPresentInAssociationSchema: Boolean, noStarsOrStarsWithSchema: Boolean,
                          primitiveType: PrimitiveType, isPrimaryKey: Boolean = false): SelectorLocation =
      // Every argument except the name is ignored, so these locations carry no key, meta or
      // security details.
      new SelectorLocation(name)
  }

  /**
   * Wraps one object that implements both interfaces, so callers receive name mapping and location
   * building from the same mapper.
   */
  class ConverterMapper(mapper: DatabaseNameMapper with LocationMapper) {
    val databaseNameMapper: DatabaseNameMapper = mapper
    val locationMapper: LocationMapper = mapper
  }
}
