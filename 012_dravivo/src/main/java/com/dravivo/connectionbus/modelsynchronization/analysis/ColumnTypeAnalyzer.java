/*
 * Compares a column as it exists in the database with the same attribute in the model, and records
 * on a ColumnChangeInfo how the column has to be adjusted. setColumnChanges checks length,
 * precision and scale first and the type second. For a type change, collectColumnTypeChanges
 * chooses between altering the column type in place and dropping and recreating the column,
 * depending on whether the existing column is wide enough for the new type. When either check
 * finds a change, each model index that contains the attribute and also exists in the database is
 * queued to be removed and recreated on the table's change info.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive.PrimitiveType;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Attribute;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.EntityIndex;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.ColumnChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Index;

public class ColumnTypeAnalyzer
{
	/**
	 * These digit counts serve as width thresholds. Decimal targets compare their integer digits
	 * against them, and getNecessaryLength adds one character for a sign to get the string length
	 * a value needs.
	 */
	private static int LONG_DIGITS = 19;
	private static int INT_DIGITS = 10;
	private static int DOUBLE_DIGITS = 16;

	protected static boolean setColumnChanges(
			Attribute dbAttribute,
			Attribute modelAttribute,
			ColumnChangeInfo ci, 
			RepresentationConverter converter)
	{
		// The type check is called separately rather than short-circuited, so its flags are set on
		// ci even when the length has already changed.
		boolean changed = collectColumnLengthChanges(dbAttribute, modelAttribute, ci);
		if(collectColumnTypeChanges(dbAttribute, modelAttribute, ci))
		{
			changed = true;
		}

		if(changed)
		{
			// Indices are rebuilt only if they contain this attribute and exist both in the model
			// and, under the same guid, in the database. A model index that the database does not
			// have yet is not created here.
			for(EntityIndex index : modelAttribute.getEntity().getIndices())
			{
				EntityIndex dbIndex = dbAttribute.getEntity().getIndex(index.getGuid());

				if(index.getAttribute(modelAttribute.getGuid()) != null && dbIndex != null)
				{
					TableChangeInfo ti = ci.getTableChangeInfo();
					// The index to drop is built from the database table and index, and the one to
					// create from the model table and index. This way each side uses its own table
					// and column names.
					Index idxToRemove = converter.convertToIndex(ti.getDbTable(), dbIndex);
					Index idxToCreate = converter.convertToIndex(ti.getModelTable(), index);
					ti.addIndexToRemove(idxToRemove);
					ti.addIndexToCreate(idxToCreate);
				}
			}
		}

		return changed;
	}

	private static boolean collectColumnLengthChanges(Attribute dbAttribute, Attribute modelAttribute, ColumnChangeInfo ci)
	{
		boolean changed = false;

		// This depends only on the database type, so a String column whose model type is now
		// Integer still gets a length change when the lengths differ.
		if(dbAttribute.getType() == PrimitiveType.String || dbAttribute.getType() == PrimitiveType.HashString || dbAttribute.getType() == PrimitiveType.Enum)
		{
			if(dbAttribute.getLength() != modelAttribute.getLength())
			{
				// Example: a database Enum of length 20 and a model Enum of length 30 give no
				// change, while a model length of 10 sets the length flag.
				if(dbAttribute.getType() == PrimitiveType.Enum && modelAttribute.getType() == PrimitiveType.Enum && modelAttribute.getLength() > dbAttribute.getLength())
				{
					// An increased length of an enum column is not treated as a change
				}
				else
				{
					changed = true;
				}
			}

		}
		else if(dbAttribute.getType() == PrimitiveType.Decimal && modelAttribute.getType() == PrimitiveType.Decimal)
		{
			// Precision and scale are compared only when both sides are Decimal.
			if(dbAttribute.getPrecision() != modelAttribute.getPrecision() || dbAttribute.getScale() != modelAttribute.getScale())
			{
				changed = true;
			}
		}

		if(changed)
		{
			ci.setAlterColumnLength(true);
		}

		return changed;
	}

	private static boolean collectColumnTypeChanges(Attribute dbAttribute, Attribute modelAttribute, ColumnChangeInfo ci)
	{
		// Returns false without touching ci when the types are equal or form one of the pairs that
		// shouldChangeColumnType accepts.
		if(!shouldChangeColumnType(dbAttribute, modelAttribute))
		{
			return false;
		}
		PrimitiveType dbAttrType = dbAttribute.getType();
		PrimitiveType modelAttrType = modelAttribute.getType();

		switch(modelAttrType)
		{
			case Currency:
			case Float:
				switch(dbAttrType)
				{
					case AutoNumber:
					case Long:
					case String:
						// getNecessaryLength is taken for the model type. Example: a String of
						// length 30 becoming Float needs 24, so 30 >= 24 means an alter, while a
						// length of 10 means a drop and recreate. A length of 0 also allows an
						// alter.
						if(dbAttribute.getLength() == 0 || dbAttribute.getLength() >= getNecessaryLength(modelAttrType))
							ci.setAlterColumnType(true);
						else
						{
							ci.setDropColumn(true);
							ci.setCreateColumn(true);
						}

						break;
					case Decimal:
						ci.setAlterColumnType(true);
						break;
					default:
						ci.setDropColumn(true);
						ci.setCreateColumn(true);
						break;
				}
				break;
			case Boolean:
				// Only a String column of length 0 or at least 5 is altered into Boolean. Every
				// other database type is dropped and recreated.
				if(dbAttrType == PrimitiveType.String && (dbAttribute.getLength() == 0 || dbAttribute.getLength() >= getNecessaryLength(modelAttrType)))
					ci.setAlterColumnType(true);
				else
				{
					ci.setDropColumn(true);
					ci.setCreateColumn(true);
				}
				break;
			case AutoNumber:
			case Long:
				switch(dbAttrType)
				{
					case Currency:
					case Float:
						ci.setAlterColumnType(true);
						break;
					case Decimal:
						// The integer digits of the old decimal are precision minus scale.
						// Example: Decimal(28,8) gives 20 >= 20, so an alter; Decimal(20,2) gives
						// 18, so a drop and recreate.
						if((dbAttribute.getPrecision() - dbAttribute.getScale()) >= getNecessaryLength(modelAttrType))
						{
							ci.setAlterColumnType(true);
						}
						else
						{
							ci.setDropColumn(true);
							ci.setCreateColumn(true);
						}
						break;
					case String:
						if(dbAttribute.getLength() == 0 || dbAttribute.getLength() >= getNecessaryLength(modelAttrType))
							ci.setAlterColumnType(true);
						else
						{
							ci.setDropColumn(true);
							ci.setCreateColumn(true);
						}
						break;
					default:
						ci.setDropColumn(true);
						ci.setCreateColumn(true);
						break;
				}
				break;
			// These model types are never converted in place.
			case Binary:
			case DateTime:
			case Enum:
			case HashString:
			case String:
				ci.setDropColumn(true);
				ci.setCreateColumn(true);
				break;
			case Decimal:
				switch(dbAttrType)
				{
					case Currency:
					case Float:
						// Here the new decimal's integer digits must fit the old numeric type.
						// Example: Decimal(20,8) gives 12 < 16, so a Float column is altered.
						if(modelAttribute.getPrecision() - modelAttribute.getScale() < DOUBLE_DIGITS)
							ci.setAlterColumnType(true);
						else
						{
							ci.setDropColumn(true);
							ci.setCreateColumn(true);
						}
						break;
					case AutoNumber:
					case Long:
						if(modelAttribute.getPrecision() - modelAttribute.getScale() < LONG_DIGITS)
							ci.setAlterColumnType(true);
						else
						{
							ci.setDropColumn(true);
							ci.setCreateColumn(true);
						}
						break;
					case String:
						// A String column must be strictly longer than the model precision.
						// Example: length 18 with precision 18 means a drop and recreate.
						if(dbAttribute.getLength() == 0 || dbAttribute.getLength() > modelAttribute.getPrecision())
							ci.setAlterColumnType(true);
						else
						{
							ci.setDropColumn(true);
							ci.setCreateColumn(true);
						}
						break;
					case Integer:
						if(modelAttribute.getPrecision() - modelAttribute.getScale() < INT_DIGITS)
							ci.setAlterColumnType(true);
						else
						{
							ci.setDropColumn(true);
							ci.setCreateColumn(true);
						}
						break;
					default:
						ci.setDropColumn(true);
						ci.setCreateColumn(true);
						break;
				}
				break;
			case Integer:
				switch(dbAttrType)
				{
					case Currency:
					case Float:
					case AutoNumber:
					case Long:
						ci.setAlterColumnType(true);
						break;
					case Decimal:
						if((dbAttribute.getPrecision() - dbAttribute.getScale()) >= getNecessaryLength(modelAttrType))
						{
							ci.setAlterColumnType(true);
						}
						else
						{
							ci.setDropColumn(true);
							ci.setCreateColumn(true);
						}
						break;
					case String:
						if(dbAttribute.getLength() == 0 || dbAttribute.getLength() >= getNecessaryLength(modelAttrType))
							ci.setAlterColumnType(true);
						else
						{
							ci.setDropColumn(true);
							ci.setCreateColumn(true);
						}
						break;
					default:
						ci.setDropColumn(true);
						ci.setCreateColumn(true);
						break;
				}
				break;
			default:
				// Reached only after shouldChangeColumnType returned true, so any model type not
				// listed here throws.
				throw new ConnectionBusRuntimeException("Unknown primitive type " + modelAttrType);
		}

		return true;
	}

	private static boolean shouldChangeColumnType(Attribute dbAttr, Attribute modelAttr)
	{
		PrimitiveType dbType = dbAttr.getType();
		PrimitiveType modelType = modelAttr.getType();

		if(dbType == modelType)
		{
			return false;
		}

		// These pairs do not count as type changes. String to HashString and String to Enum are
		// accepted only in that direction, so HashString to String is still a change.
		if((dbType == PrimitiveType.AutoNumber && modelType == PrimitiveType.Long)
		|| (dbType == PrimitiveType.Long && modelType == PrimitiveType.AutoNumber)
		|| (dbType == PrimitiveType.Float && modelType == PrimitiveType.Currency)
		|| (dbType == PrimitiveType.Currency && modelType == PrimitiveType.Float)
		|| (dbType == PrimitiveType.String && modelType == PrimitiveType.HashString)
		|| (dbType == PrimitiveType.String && modelType == PrimitiveType.Enum))
		{
			return false;
		}
		return true;
	}

	private static int getNecessaryLength(PrimitiveType primitiveType)
	{
		// don't forget the minus sign if applicable, that's why this function does not return digits, but length
		switch(primitiveType)
		{
			case AutoNumber:
			case Long:
				return LONG_DIGITS + 1;
			case Currency:
			case Float:
				return 24;
			case Integer:
				return INT_DIGITS + 1;
			case Boolean:
				return 5;
			default:
				// Any other type throws, so callers pass only Long, AutoNumber, Currency, Float,
				// Integer or Boolean model types.
				throw new ConnectionBusRuntimeException("Type " + primitiveType + " should not be converted to string column");
		}
	}
}
