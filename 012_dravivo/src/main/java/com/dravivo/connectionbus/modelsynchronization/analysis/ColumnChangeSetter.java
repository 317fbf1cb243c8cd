/*
 * Compares a column as stored in the database with the model's attribute and records on a
 * ColumnChangeInfo whether the column needs a length alter, an in-place type alter, or a drop and
 * recreate. setColumnChanges runs the length check and then the type check. When either finds a
 * change, it queues each model index that contains the attribute and also exists in the database
 * to be removed and recreated on the TableChangeInfo. The type check picks alter or recreate from
 * the pair of primitive types and, for string columns, from whether the stored length fits the new
 * type written as text.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Attribute;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.EntityIndex;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.ColumnChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType;

public class ColumnChangeSetter {

	/**
	 * Collects column changes based on the given database attribute and model attribute
	 * and adds it to the given column change info
	 * @param dbAttribute
	 * @param modelAttribute
	 * @param columnChangeInfo
	 * @param converter
	 * @return true if column changes were found
	 */
	protected static boolean setColumnChanges(Attribute dbAttribute, Attribute modelAttribute, ColumnChangeInfo columnChangeInfo, RepresentationConverter converter) {
		boolean columnChangesFound = collectColumnLengthChanges(dbAttribute, modelAttribute, columnChangeInfo);
		// The type check runs even when a length change was already found, so one column can be
		// flagged for both a length alter and a type change.
		if (collectColumnTypeChanges(dbAttribute, modelAttribute, columnChangeInfo)) {
			columnChangesFound = true;
		}
		//Drop the indices that contain this attribute
		if (columnChangesFound) {
			for (EntityIndex modelIndex: modelAttribute.getEntity().getIndices()) {
				// Indices are matched by guid between the model and database entities. A model
				// index with no database counterpart is skipped, because there is nothing to drop
				// for it.
				EntityIndex dbIndex = dbAttribute.getEntity().getIndex(modelIndex.getGuid());
				if (modelIndex.getAttribute(modelAttribute.getGuid()) != null && dbIndex != null) {
					TableChangeInfo tableChangeInfo = columnChangeInfo.getTableChangeInfo();
					//Remove and later recreate the indexes that contain this attribute
					tableChangeInfo.addIndexToRemove(converter.convertToIndex(tableChangeInfo.getDbTable(), dbIndex));
					// The removal is built from the database table and the creation from the model
					// table, so the recreated index follows the model's definition.
					tableChangeInfo.addIndexToCreate(converter.convertToIndex(tableChangeInfo.getModelTable(), modelIndex));
				}
			}
		}
		return columnChangesFound;
	}
	
	private static boolean collectColumnLengthChanges(Attribute dbAttribute, Attribute modelAttribute, ColumnChangeInfo columnChangeInfo) {
		// Only String, HashString and Enum database columns are checked. Every other database type
		// returns false here.
		if (dbAttribute.getType() == PrimitiveType.String || dbAttribute.getType() == PrimitiveType.HashString || dbAttribute.getType() == PrimitiveType.Enum) {
			// An Enum that grows in the model is exempt. For example, database Enum length 50 and
			// model Enum length 60 gives no change. 60 to 50, or any differing String length, sets
			// alterColumnLength.
			if (dbAttribute.getLength() != modelAttribute.getLength() && !(dbAttribute.getType() == PrimitiveType.Enum && modelAttribute.getType() == PrimitiveType.Enum && modelAttribute.getLength() > dbAttribute.getLength())) {
				columnChangeInfo.setAlterColumnLength(true);
				return true;
			}
		}
		return false;
	}
	
	private static boolean collectColumnTypeChanges(Attribute dbAttribute, Attribute modelAttribute, ColumnChangeInfo columnChangeInfo) {
		// Past this check the method always returns true, since every branch below sets at least
		// one flag or throws.
		if (!shouldChangeColumnType(dbAttribute, modelAttribute)) return false;
		PrimitiveType dbType = dbAttribute.getType();
		PrimitiveType primTypeModel = modelAttribute.getType();
		// The model type picks the branch. Only the listed source types are altered in place;
		// every other database type drops and recreates the column.
		switch (primTypeModel) {
			case DateTime:
			case Binary:
			case HashString:
			case String:
			// These model types are always recreated. String to HashString or Enum never reaches
			// here, because shouldChangeColumnType filters it out.
			case Enum:
				columnChangeInfo.setDropColumn(true);
				columnChangeInfo.setCreateColumn(true);
				break;
			case Integer:
				switch (dbType) {
					case AutoNumber:
					case Long:
					case Float:
					case Currency:
						columnChangeInfo.setAlterColumnType(true);
						break;
					// A database length of 0 counts as long enough. Example: a String column of
					// length 10 is shorter than 11 and is recreated; length 11, 15 or 0 is altered
					// in place.
					case String:
						//A model attribute of type integer will be stored as varchar with a length of 11
						if (dbAttribute.getLength() == 0 || dbAttribute.getLength() >= getNecessaryLength(primTypeModel)) { 
							columnChangeInfo.setAlterColumnType(true);
						} else {
							columnChangeInfo.setDropColumn(true);
							columnChangeInfo.setCreateColumn(true);
						}						
						break;
					default:
						columnChangeInfo.setDropColumn(true);
						columnChangeInfo.setCreateColumn(true);
						break;
				}
				break;
			case AutoNumber:
			case Long:
				// An Integer database column falls through to default and is recreated, not
				// altered, when the model widens it to Long or AutoNumber.
				switch (dbType) {
					case Float:
					case Currency:
						columnChangeInfo.setAlterColumnType(true);
						break;
					// Example: a String column of length 19 is recreated, while length 20 or more
					// is altered.
					case String:
						//A model attribute of type long will be stored as varchar with a length of 20
						if (dbAttribute.getLength() == 0 || dbAttribute.getLength() >= getNecessaryLength(primTypeModel)) { 
							columnChangeInfo.setAlterColumnType(true);
						} else {
							columnChangeInfo.setDropColumn(true);
							columnChangeInfo.setCreateColumn(true);
						}						
						break;
					default:
						columnChangeInfo.setDropColumn(true);
						columnChangeInfo.setCreateColumn(true);
						break;
				}
				break;
			case Float:
			case Currency:
				switch (dbType) {
					// AutoNumber and Long database columns go through the same length test as
					// String, against 24. Integer falls to default and is recreated.
					case String:
					case AutoNumber:
					case Long:
						//A model attribute of type float/currency will be stored as varchar with a length of 24
						if (dbAttribute.getLength() == 0 || dbAttribute.getLength() >= getNecessaryLength(primTypeModel)) { 
							columnChangeInfo.setAlterColumnType(true);
						} else {
							columnChangeInfo.setDropColumn(true);
							columnChangeInfo.setCreateColumn(true);
						}						
						break;
					default:
						columnChangeInfo.setDropColumn(true);
						columnChangeInfo.setCreateColumn(true);
						break;
				}
				break;
			case Boolean:
				// Example: a String column of length 4 is shorter than 5 and is recreated; length
				// 5 or 0 is altered. Any non-String database type is recreated.
				if (dbType == PrimitiveType.String) {
					//The length of a true/false bit is 5
					if (dbAttribute.getLength() == 0 || dbAttribute.getLength() >= getNecessaryLength(primTypeModel)) { 
						columnChangeInfo.setAlterColumnType(true);
					} else {
						columnChangeInfo.setDropColumn(true);
						columnChangeInfo.setCreateColumn(true);
					}
				} else {
					columnChangeInfo.setDropColumn(true);
					columnChangeInfo.setCreateColumn(true);
				}
				break;
			default:
				// Any model type without a case fails here instead of being left unflagged.
				throw new ConnectionBusRuntimeException(
					"Unknown primitive type " + primTypeModel);
		}
		return true;
	}

	/**
	 * The listed pairs count as compatible and need no type change. The String to HashString and
	 * String to Enum rules apply in one direction only, so a HashString or Enum database column
	 * becoming String does change type and is recreated.
	 */
	private static boolean shouldChangeColumnType(Attribute dbAttribute, Attribute modelAttribute) {
		PrimitiveType typeDb = dbAttribute.getType();
		PrimitiveType typeModel = modelAttribute.getType();
		//If types are equal, do nothing
		if (typeDb == typeModel) return false;
		//If one of the following conditions hold, do nothing
		if (typeDb == PrimitiveType.AutoNumber && typeModel == PrimitiveType.Long
			|| typeDb == PrimitiveType.Long && typeModel == PrimitiveType.AutoNumber 
			|| typeDb == PrimitiveType.Float && typeModel == PrimitiveType.Currency 
			|| typeDb == PrimitiveType.Currency && typeModel == PrimitiveType.Float 
			|| typeDb == PrimitiveType.String && typeModel == PrimitiveType.HashString 
			|| typeDb == PrimitiveType.String && typeModel == PrimitiveType.Enum
			) return false;
		else return true;
	}
	
	/**
	 * Gives the minimum string length that holds a value of the type as text. It is called only
	 * with the model types of the branches that compare against a String column, and throws for
	 * any other type.
	 */
	private static int getNecessaryLength(PrimitiveType type) {
		switch (type) {
			case Boolean:
				return 5; //length of 'false'
			case Integer:
				return 11;
			case AutoNumber:
			case Long:
				return 20;
			case Float:
			case Currency:
				return 24;
			default:
				throw new ConnectionBusRuntimeException(
					"Type " + type + " should not be converted to string column");
		}
	}
}
