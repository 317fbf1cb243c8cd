/*
 * Compares the mapping model stored in a database's system tables with the mapping model built
 * from the modeler, and records the differences as per-table change records plus system-table
 * update commands. analyzeAndFillMigrationCommands runs the whole analysis. It first reads
 * database information and may stop early for old runtimes or pending pre-analysis migrations. It
 * then reads both models, links sub entities and copies current sequence values into the modeler
 * model. After that it runs a removal pass over database entities and then an update pass over
 * modeler entities. Both passes share one map of change records keyed by entity or association
 * GUID, so a table seen in both passes gets a single record. Converted Table objects are cached
 * per GUID, with one cache for the database side and one for the model side.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.Version;
import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Association;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Attribute;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.AttributeSequence;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Entity;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.EntityIndex;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.IndexAttribute;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingModel;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingUpdater;
import com.dravivo.connectionbus.modelsynchronization.analysis.mappingreaders.DatabaseMappingReader$;
import com.dravivo.connectionbus.modelsynchronization.analysis.mappingreaders.ModelerMappingReader$;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.ColumnChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.DatabaseChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.InheritanceAssociationInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.InheritanceInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Index;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Sequence;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.modelsynchronization.migration.PreanalysisPhaseMigrationHelper;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.languages.expressions.AggregateFunction;
import com.dravivo.logging.ILogManager;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class DatabaseAnalyzer
{

	private final JDBCDataStore datastore;
	/**
	 * Insertion order is kept, so the returned list follows the order in which records were first
	 * created. Records from the removal pass come first, in database entity order, followed by
	 * records that only the update pass created. The maps in this class are filled during analysis
	 * and are never cleared.
	 */
	private final Map<UUID, TableChangeInfo> tableChanges = new LinkedHashMap<UUID, TableChangeInfo>();
	/**
	 * Keyed by entity GUID for entity tables and by association GUID for association tables. For
	 * system associations the key is the parent entity GUID (see getTable(Association, ...)).
	 */
	private final Map<UUID, Table> databaseTableMap = new HashMap<UUID, Table>();
	/**
	 * Same keying as databaseTableMap but holds tables converted from modeler-side entities and
	 * associations, so both sides of one GUID can differ.
	 */
	private final Map<UUID, Table> modelTableMap = new HashMap<UUID, Table>();
	private final Mapper mapper;
	private final RepresentationConverter representationConverter;
	private final ILogManager logManager;

	/**
	 * The mapper comes from the datastore and is shared with the RepresentationConverter. Its
	 * cache is later updated from the database model, so the converter works with the same mapper
	 * state.
	 */
	public DatabaseAnalyzer(JDBCDataStore datastore, ILogManager logManager)
	{
		this.datastore = datastore;
		this.mapper = datastore.getMapper();
		this.representationConverter = new RepresentationConverter(mapper);
		this.logManager = logManager;
	}

	/**
	 * Appends migration commands to the caller's list and returns the change info. If the list is
	 * non-empty after the pre-analysis helper has run, the method returns without setting any
	 * table changes. That count includes any commands the caller had already placed in the list.
	 */
	public DatabaseChangeInfo analyzeAndFillMigrationCommands(
			List<SQLCommand> commands)
			throws ConnectionBusRuntimeException
	{
		DatabaseChangeInfo changeInfo = new DatabaseChangeInfo();
		// Fills in the runtime version among other details. A null version is treated below as a
		// database without stored mapping: pre-analysis migrations are skipped and an empty
		// database model is used.
		new DatabaseInformationGetter(datastore).getDatabaseinformation(changeInfo);

		// In case of runtime (pre) 3.0 don't collect schema change information
		if (changeInfo.getRuntimeVersion() != null
				&& changeInfo.getRuntimeVersion().compareTo(Version.parse("3.0")) < 0)
		{
			// For example, a stored runtime version of 2.5 compares below 3.0, so only the general
			// database information is returned.
			return changeInfo;
		}

		// collect possible migrations which have to take place before
		// database analysis
		if (changeInfo.getRuntimeVersion() != null)
		{
			commands.addAll(
					new PreanalysisPhaseMigrationHelper(datastore, logManager, changeInfo)
							.commands());
			if (commands.size() > 0)
				return changeInfo;
		}

		// This local list shadows the field of the same name. It starts with any system tables to
		// create, and the tracked records are appended after them.
		List<TableChangeInfo> tableChanges =
				new ArrayList<TableChangeInfo>();

		MappingUpdater mappingUpdater = new MappingUpdater(datastore);
		MappingModel databaseModel;
		// The database mapping is only read when runtime information exists. Otherwise every
		// modeler entity later counts as new.
		if (changeInfo.getRuntimeVersion() != null)
			databaseModel =
					DatabaseMappingReader$.MODULE$.getDatabaseMappingModel(datastore);
		else
			databaseModel = new MappingModel();

		// This runs before the modeler model is read, and that read is handed the same mapper.
		mapper.updateCache(databaseModel);// update the mapper cache to reflect
											// database values

		MappingModel modelerModel = ModelerMappingReader$.MODULE$.getModelerMappingModel(
				datastore.getComponent().core(), mapper);

		// Sub-entity links must exist on both models before the passes run, because
		// getInheritanceStructure walks getSubEntities downward.
		this.setInheritanceInformation(modelerModel);
		this.setInheritanceInformation(databaseModel);

		// First map current db sequence values onto the modeler model
		this.setSequenceCurrentDbValueInformation(databaseModel, modelerModel);

		// create the system tables if they don't already exist (i.e. an empty
		// database)
		if (databaseModel.getEntities().size() == 0)
		{
			// With no database entities, each system table gets a record with a null database
			// table and the create flag set. These records sit at the front of the result and are
			// not entered in the tableChanges map.
			for (Table systemTable : SystemTablesDefinition
					.getSystemTables(mapper))
			{
				TableChangeInfo tableInfo =
						new TableChangeInfo(null, systemTable);
				tableInfo.setCreateTable(true);
				tableChanges.add(tableInfo);
			}
		}

		// Removals run first, so entities present on both sides already have a record. The update
		// pass then reuses that record through the shared GUID key rather than creating a second
		// one.
		this.collectDatabaseRemovals(modelerModel, databaseModel, mappingUpdater);
		this.collectDatabaseUpdates(modelerModel, databaseModel, mappingUpdater, mapper);
		tableChanges.addAll(this.tableChanges.values());
		changeInfo.setTableChangeInfoCollection(tableChanges);
		return changeInfo;
	}

	/**
	 * Registers each entity with its super entity, found by GUID in the same model. Every super
	 * GUID must therefore resolve within that model.
	 */
	private static void setInheritanceInformation(MappingModel model)
	{
		// set inheritance info
		for (Entity entity : model.getEntities())
		{
			if (entity.getSuperEntityGuid() != null)
			{
				model.getEntity(entity.getSuperEntityGuid())
						.addSubEntity(entity);
			}
		}
	}
	
	/**
	 * Copies currentDbValue from each database autonumber attribute to the modeler attribute with
	 * the same entity GUID and attribute GUID. Entities or attributes missing from the modeler
	 * model are skipped, as are modeler attributes that are not autonumbers. For example, a
	 * database sequence at 120 makes the matching modeler sequence report 120 as well.
	 */
	private static void setSequenceCurrentDbValueInformation(MappingModel dbModel, MappingModel modelerModel) {
		for(Entity dbEntity: dbModel.getEntities()) {
			for(Attribute dbAttribute : dbEntity.getAttributes()) {
				if(dbAttribute.isAutoNumber()) {
					// Get associated entity of modeler model
					Entity modelerEntity = modelerModel.getEntity(dbEntity.getGuid());
					if(modelerEntity != null) {
						// Get attribute of this entity and set sequence currentValue
						Attribute modelerAttribute = modelerEntity.getAttribute(dbAttribute.getGuid());
						if(modelerAttribute != null && modelerAttribute.isAutoNumber()) {
							modelerAttribute.getAttributeSequence().setCurrentDbValue(dbAttribute.getAttributeSequence().getCurrentDbValue());
						}
					}
				}
			}
		}
	}

	/**
	 * Iterates the database entities and creates a change record for every one of them, even when
	 * nothing changes. It flags tables, columns, association tables and indices whose GUIDs no
	 * longer exist in the modeler model.
	 */
	private void collectDatabaseRemovals(MappingModel modelerModel,
			MappingModel databaseModel, MappingUpdater mappingUpdater)
	{
		for (Entity entity : databaseModel.getEntities())
		{
			final Entity modelEntity = modelerModel.getEntity(entity.getGuid());
			TableChangeInfo tableChange =
					this.getOrCreateTableChangeInfo(entity, modelEntity);
			// The entity is gone from the model. If it had a super entity, the database-side
			// inheritance structure is attached and removal of super rows is flagged before the
			// table drop is set.
			if (modelEntity == null)
			{
				if (entity.getSuperEntityGuid() != null)
				{
					tableChange.setDbInheritanceInfo(this.getInheritanceStructure(
							databaseModel, tableChange.getDbTable(), entity,
							TableType.DATABASE, mapper));
					tableChange.setRemoveSuperRows(true);
				}
				tableChange.setDropTable(true);

				mappingUpdater.addDropEntityCommands(
						tableChange.getSystemTableUpdates(), entity);

				// Drop the associations of which the dropped entity is the
				// parent
				for (Association association : entity.getParentAssociations())
				{
					// user defined associations have separate tables, the
					// system associations are linked to the table of the
					// entity
					if (!"System.owner".equals(association.getAssociationName())
							&& !"System.changedBy"
									.equals(association.getAssociationName()))
					{
						// Association tables are keyed by association GUID. The model side is
						// passed as null, so the record has only a database table.
						final TableChangeInfo associationTableInfo =
								this.getOrCreateTableChangeInfo(association,
										null, false);
						associationTableInfo.setDropTable(true);
						mappingUpdater.addDropAssociationCommands(
								associationTableInfo.getSystemTableUpdates(),
								association);
					}
					else
					{
						// system associations are dropped together with the
						// table of the entity, only register the removal
						mappingUpdater.addDropAssociationCommands(
								tableChange.getSystemTableUpdates(),
								association);
					}
				}
			}
			else
			{
				// Attributes whose GUID has no match in the model entity get a column record with
				// a null model column, marked for dropping.
				for (Attribute attribute : entity.getAttributes())
				{
					final Attribute modelAttribute =
							modelEntity.getAttribute(attribute.getGuid());
					if (modelAttribute == null)
					{
						final ColumnChangeInfo columnChange =
								getOrCreateColumnChangeInfo(tableChange,
										attribute, modelAttribute);
						columnChange.setDropColumn(true);
						mappingUpdater.addDropAttributeCommands(
								tableChange.getSystemTableUpdates(), attribute);
					}
				}
				for (Association association : entity.getParentAssociations())
				{
					final Association modelAssociation =
							modelEntity.getParentAssociation(association
									.getGuid());
					// An association counts as removed if the model lacks its GUID or if its child
					// entity GUID changed. In the child-change case the update pass later sets
					// create on the same record, so the table is dropped and recreated.
					if (modelAssociation == null
							|| !modelAssociation.getChildEntity().getGuid()
									.equals(association.getChildEntity()
											.getGuid()))
					{
						if (!"System.owner".equals(association
								.getAssociationName())
								&& !"System.changedBy"
										.equals(association
												.getAssociationName()))
						{
							final TableChangeInfo associationTableInfo =
									getOrCreateTableChangeInfo(association,
											modelAssociation, false);
							associationTableInfo.setDropTable(true);
							mappingUpdater.addDropAssociationCommands(
									associationTableInfo
											.getSystemTableUpdates(),
									association);
						}
						else
						{
							// System associations are a column in this entity's table rather than
							// a separate table. The child column is therefore dropped from the
							// entity's own record.
							final ColumnChangeInfo columnChange =
									getOrCreateColumnChangeInfo(tableChange,
											association.getChildColumnName(),
											null);
							columnChange.setDropColumn(true);
							mappingUpdater.addDropAssociationCommands(
									tableChange.getSystemTableUpdates(),
									association);
						}
					}
				}
				for (EntityIndex index : entity.getIndices())
				{
					final EntityIndex modelIndex =
							modelEntity.getIndex(index.getGuid());
					// Indices with no model counterpart are queued for removal, unless an index
					// with the same name is already queued. This keeps one index from being
					// removed twice.
					if (modelIndex == null
							&& tableChange.getIndexToRemove(index.getName()) == null)
					{
						tableChange
								.addIndexToRemove(representationConverter
										.convertToIndex(tableChange
												.getDbTable(), index));
						mappingUpdater.addDropIndexCommands(
								tableChange.getSystemTableUpdates(), index);
					}
					// For now index attributes changes are ignored
				}
			}
		}
	}

	/**
	 * Iterates the modeler entities. Where the database entity exists, the record created by the
	 * removal pass is found again under the shared GUID.
	 */
	private void collectDatabaseUpdates(MappingModel modelerModel,
			MappingModel databaseModel, MappingUpdater mappingUpdater,
			Mapper mapper)
	{
		for (Entity entity : modelerModel.getEntities())
		{
			final Entity databaseEntity =
					databaseModel.getEntity(entity.getGuid());
			TableChangeInfo tableChanges =
					this.getOrCreateTableChangeInfo(databaseEntity, entity);
			// For a new entity only the create flag and association tables are handled. The
			// attribute and index loops are not run for it.
			if (databaseEntity == null)
			{
				tableChanges.setCreateTable(true);
				mappingUpdater.addCreateEntityCommands(
						tableChanges.getSystemTableUpdates(), entity);

				// databaseEntity is null here. collectAssociationUpdates handles that by treating
				// every association as missing from the database.
				this.collectAssociationUpdates(entity, databaseEntity,
						mappingUpdater, databaseModel);
			}
			else
			{
				boolean hasChanges = false;
				// A rename alone is enough to rebuild the inheritance structures and update the
				// entity mapping below.
				hasChanges =
						this.collectEntityRenameChanges(databaseModel,
								mappingUpdater, mapper, entity, databaseEntity,
								tableChanges);

				// Checks whether inheritance info should be updated;
				// any changes in inheritance?
				if (this.collectEntityInheritanceChanges(entity, databaseEntity,
						tableChanges))
					hasChanges = true;

				// inheritance changes as well as renames require the
				// inheritance structures to be collected
				if (hasChanges)
				{
					// Both structures are built, each from its own model and its own table side,
					// so the change record carries the before and after shape of the hierarchy.
					tableChanges.setDbInheritanceInfo(this
							.getInheritanceStructure(databaseModel,
									tableChanges.getDbTable(),
									databaseEntity, TableType.DATABASE, mapper));
					tableChanges
							.setModelInheritanceInfo(this
									.getInheritanceStructure(modelerModel,
											tableChanges.getModelTable(),
											entity, TableType.MODEL, mapper));
					mappingUpdater.addUpdateEntityCommands(
							tableChanges.getSystemTableUpdates(), entity);
				}
				// Attribute, association and index updates run for every existing entity, whether
				// or not the entity itself changed.
				this.collectAttributeUpdates(entity, databaseEntity,
						tableChanges, mappingUpdater, databaseModel);
				this.collectAssociationUpdates(entity, databaseEntity,
						mappingUpdater, databaseModel);

				this.collectIndexUpdates(entity, databaseEntity, tableChanges,
						mappingUpdater);
			}
		}
	}

	/**
	 * Returns false when both super GUIDs are equal; ObjectUtils.equals also treats two nulls as
	 * equal. Otherwise exactly one flag is set. A null super on the model side gives delete, a
	 * null super on the database side gives add, and two different non-null supers give move.
	 */
	private boolean collectEntityInheritanceChanges(Entity entity,
			Entity databaseEntity, TableChangeInfo tableChange)
	{
		if (ObjectUtils.equals(entity.getSuperEntityGuid(),
				databaseEntity.getSuperEntityGuid()))
			return false;

		if (entity.getSuperEntityGuid() == null)
			tableChange.setDeleteInheritance(true);
		else if (databaseEntity.getSuperEntityGuid() == null)
			tableChange.setAddInheritance(true);
		else
			tableChange.setMoveInheritance(true);

		return true;
	}

	/**
	 * A rename is detected by comparing entity names. The clash check then uses the new table name
	 * against every table name in the database model.
	 */
	private boolean collectEntityRenameChanges(MappingModel databaseModel,
			MappingUpdater mappingUpdater, Mapper mapper, Entity entity,
			Entity databaseEntity, TableChangeInfo tableChanges)
	{
		boolean hasChanges = false;
		if (!entity.getEntityName().equals(databaseEntity.getEntityName()))
		{
			// When the new table name is already taken, for example when two entities swap names,
			// a temporary name is assigned. It is built from a random UUID with its dashes removed
			// and passed through the mapper.
			if (tableNameOccursInModel(entity.getTableName(), databaseModel))
			{
				final String temporaryColumnName =
						mapper.getDatabaseName(StringUtils.remove(UUID
								.randomUUID().toString(), '-'), 0);
				tableChanges.setTemporaryName(temporaryColumnName);
			}
			tableChanges.setAlterTableName(true);
			// The system associations of a renamed entity get their mapping updated, but only
			// those that already exist in the database entity.
			for (Association association : entity.getParentAssociations())
			{
				// Only need to check system associations here
				if ("System.owner".equals(association.getAssociationName())
						|| "System.changedBy"
								.equals(association.getAssociationName()))
				{
					final Association dbAssociation =
							databaseEntity.getParentAssociation(association
									.getGuid());
					if (dbAssociation != null)
					{
						mappingUpdater.addUpdateAssociationCommands(
								tableChanges.getSystemTableUpdates(),
								association);
					}
				}
			}
			// autoNumber sequence name may have been changed
			for (Attribute attribute : entity.getAttributes())
			{
				final Attribute databaseAttribute =
						databaseEntity.getAttribute(attribute.getGuid());
				// Check all autoNumber attributes in the model whether there
				// is a change in sequence name
				if ((attribute.isAutoNumber())
						&& (databaseAttribute != null)
						&& (databaseAttribute.isAutoNumber())
						&& (!attribute
								.getAttributeSequence()
								.getName()
								.equals(databaseAttribute
										.getAttributeSequence().getName())))
				{
					final ColumnChangeInfo columnChanges =
							getOrCreateColumnChangeInfo(tableChanges,
									databaseAttribute, attribute);
					columnChanges.setAlterSequenceName(true);
					// A temporary sequence name is needed when the table itself gets a temporary
					// name, or when the new sequence name is already used by any autonumber
					// attribute in the database model.
					if ((tableChanges.getTemporaryName() != null)
							|| sequenceNameOccursInModel(attribute
									.getAttributeSequence().getName(),
									databaseModel))
					{
						final String temporaryColumnName =
								mapper.getDatabaseName(StringUtils.remove(UUID
										.randomUUID().toString(), '-'), 0);
						columnChanges.setTemporarySequenceName(
								temporaryColumnName);
					}
					mappingUpdater.addUpdateSequenceNameCommands(
							tableChanges.getSystemTableUpdates(),
							attribute.getAttributeSequence());
				}
			}
			hasChanges = true;
		}
		return hasChanges;
	}

	/**
	 * Checks entity tables and association tables alike, using exact, case-sensitive
	 * String.equals.
	 */
	private static boolean tableNameOccursInModel(final String tableName,
			MappingModel model)
	{
		for (Entity entity : model.getEntities())
		{
			if (entity.getTableName().equals(tableName))
				return true;
			for (Association association : entity.getParentAssociations())
			{
				if (association.getTableName().equals(tableName))
					return true;
			}
		}
		return false;
	}

	/**
	 * Only autonumber attributes are checked, because only they carry a sequence.
	 */
	private boolean sequenceNameOccursInModel(final String sequenceName,
			MappingModel model)
	{
		for (Entity entity : model.getEntities())
			for (Attribute attribute : entity.getAttributes())
				if (attribute.isAutoNumber()
						&& attribute.getAttributeSequence().getName()
								.equals(sequenceName))
					return true;
		return false;
	}

	/**
	 * Builds the inheritance structure of the given entity, including its
	 * super and sub entities and their association infos.
	 */
	private InheritanceInfo getInheritanceStructure(MappingModel model,
			Table dbTable, Entity entity, TableType tableType, Mapper mapper)
	{
		InheritanceInfo inheritanceInfo =
				new InheritanceInfo(entity.getEntityName(), dbTable);
		// The entity's own association infos are added first, and then the super chain and sub
		// tree are attached.
		inheritanceInfo.addAssociationInfos(getAssociationInfos(entity,
				tableType));
		addSuperInheritanceInfo(model, inheritanceInfo, entity, tableType,
				mapper);
		addSubInheritanceInfoItems(model, inheritanceInfo, entity, tableType,
				mapper);
		return inheritanceInfo;
	}

	/**
	 * Walks up the chain one level per call. For A extends B extends C, A's info gets B as its
	 * super and B's info gets C. Each super GUID must resolve in the given model.
	 */
	private void addSuperInheritanceInfo(MappingModel model,
			InheritanceInfo inheritanceInfo, Entity entity,
			TableType tableType, Mapper mapper)
	{
		if (entity.getSuperEntityGuid() != null)
		{
			final Entity superEntity =
					model.getEntity(entity.getSuperEntityGuid());
			final Table superDbTable = getTable(superEntity, tableType);

			final InheritanceInfo superInheritanceInfo =
					new InheritanceInfo(superEntity.getEntityName(),
							superDbTable);
			superInheritanceInfo.addAssociationInfos(getAssociationInfos(
					superEntity, tableType));
			inheritanceInfo.setSuperInheritanceInfo(superInheritanceInfo);

			addSuperInheritanceInfo(model, superInheritanceInfo, superEntity,
					tableType, mapper);
		}

	}

	/**
	 * Depth-first walk down the sub-entity links set by setInheritanceInformation, building a tree
	 * of infos that mirrors the hierarchy.
	 */
	private void addSubInheritanceInfoItems(MappingModel model,
			InheritanceInfo inheritanceInfo, Entity entity, TableType tableType, Mapper mapper)
	{
		for (Entity subEntity : entity.getSubEntities())
		{
			final Table subDbTable = getTable(subEntity, tableType);

			final InheritanceInfo subInheritanceInfo =
					new InheritanceInfo(subEntity.getEntityName(), subDbTable);
			subInheritanceInfo.addAssociationInfos(getAssociationInfos(subEntity, tableType));
			inheritanceInfo.addSubInheritanceInfo(subInheritanceInfo);
			addSubInheritanceInfoItems(model, subInheritanceInfo, subEntity,
					tableType, mapper);
		}
	}

	/**
	 * For associations where the entity is the parent, system associations are skipped. Each
	 * remaining one contributes its parent column, plus its child column when parent and child are
	 * the same entity. For associations where the entity is the child, self-references are skipped
	 * because the parent loop already covered them. System associations among these are flagged,
	 * and their table is looked up under the parent entity GUID.
	 */
	private List<InheritanceAssociationInfo> getAssociationInfos(
			Entity entity, TableType tableType)
	{
		List<InheritanceAssociationInfo> associationInfos = new ArrayList<InheritanceAssociationInfo>();
		for (Association modelAssociation : entity.getParentAssociations())
		{
			boolean system = false;
			if ("System.owner".equals(modelAssociation.getAssociationName())
					|| "System.changedBy".equals(modelAssociation
							.getAssociationName()))
				continue; //system association, so skip.
			
			final Table dbTable =
					getTable(modelAssociation, tableType, system);

			List<Column> columns = new ArrayList<Column>();
			columns.add(dbTable.getColumn(modelAssociation
					.getParentColumnName()));
			// A self-referencing association, for example one whose parent and child GUIDs are
			// both E, holds both key columns in one table, so both columns are listed.
			if ((modelAssociation.getParentEntity().getGuid() .equals(modelAssociation.getChildEntity().getGuid()) ))
			{
				columns.add(dbTable
						.getColumn(modelAssociation.getChildColumnName()));
			}
			InheritanceAssociationInfo associationInfo =
					new InheritanceAssociationInfo(dbTable, columns, system);
				associationInfos.add(associationInfo);
		}
		for (Association modelAssociation : entity.getChildAssociations())
		{
			if ((modelAssociation.getParentEntity().getGuid().equals(modelAssociation.getChildEntity().getGuid())))
				continue;

			boolean system = false;
			if ("System.owner".equals(modelAssociation.getAssociationName())
					|| "System.changedBy".equals(modelAssociation
							.getAssociationName()))
				system = true;
			final Table dbTable =
					getTable(modelAssociation, tableType, system);

			List<Column> columns = new ArrayList<Column>();
			columns.add(dbTable.getColumn(modelAssociation
					.getChildColumnName()));
			InheritanceAssociationInfo associationInfo =
					new InheritanceAssociationInfo(dbTable, columns, system);
			associationInfos.add(associationInfo);
		}
		return associationInfos;
	}

	/**
	 * Every model attribute gets a column record, even when unchanged. Attributes missing on the
	 * database side take the create path, and the rest are compared field by field.
	 */
	private void collectAttributeUpdates(Entity entity,
			Entity databaseEntity, TableChangeInfo tableChanges,
			MappingUpdater mappingUpdater, MappingModel model)
	{
		for (Attribute attribute : entity.getAttributes())
		{
			final Attribute databaseAttribute =
					databaseEntity.getAttribute(attribute.getGuid());
			final ColumnChangeInfo columnChanges =
					getOrCreateColumnChangeInfo(tableChanges, databaseAttribute,
							attribute);
			// column create
			if (databaseAttribute == null)
			{
				// databaseEntity is the existing database entity, so the max-id lookup inside uses
				// the current database table and entity names.
				this.collectAttributeCreateInfo(databaseEntity, tableChanges,
						mappingUpdater, attribute, columnChanges);
			}
			else
			{
				collectAttributeChangeInfo(databaseEntity, tableChanges,
						mappingUpdater, model, attribute, databaseAttribute,
						columnChanges);
			}
		}
	}

	/**
	 * Collects renames, type changes, autonumber switches and default-value changes. A single
	 * attribute mapping update is issued when any of these occurred. A change of sequence start
	 * value alone emits its own commands and does not set hasChanges.
	 */
	private void collectAttributeChangeInfo(Entity databaseEntity,
			TableChangeInfo tableChanges, MappingUpdater mappingUpdater,
			MappingModel model, Attribute attribute,
			Attribute databaseAttribute, ColumnChangeInfo columnChanges)
	{
		boolean hasChanges = false;
		// column name
		if (!attribute.getAttributeName().equals(
				databaseAttribute.getAttributeName()))
		{
			collectAttributeRenameInfo(tableChanges, mappingUpdater, model,
					attribute, databaseAttribute, columnChanges);
			hasChanges = true;
		}
		// Type comparison is delegated to ColumnTypeAnalyzer. It may also mark the column for
		// dropping, which is checked at the end of this method.
		boolean columnTypesChanged =
				ColumnTypeAnalyzer.setColumnChanges(attribute,
						databaseAttribute, columnChanges,
						representationConverter);
		if (columnTypesChanged)
			hasChanges = true;

		// sequence
		if (attribute.isAutoNumber())
		{
			if (databaseAttribute.isAutoNumber())
			{
				collectAttributeSequenceStartValueChanges(tableChanges,
						mappingUpdater, attribute, databaseAttribute,
						columnChanges);
			}
			else
			{
				// collect create autoNumber info
				collectAttributeTypeToSequenceChanges(databaseEntity,
						tableChanges, mappingUpdater, attribute,
						databaseAttribute, columnChanges);
				hasChanges = true;
			}
		}
		else
		{
			if (databaseAttribute.isAutoNumber())
			{
				columnChanges.setDeleteSequence(true);
				mappingUpdater.addDropSequenceCommands(
						tableChanges.getSystemTableUpdates(),
						databaseAttribute.getAttributeSequence());
				hasChanges = true;
			}
		}

		// default value
		final String databaseDefaultValue =
				(databaseAttribute.getDefaultValue() != null ? databaseAttribute
						.getDefaultValue() : "");
		if (!attribute.getDefaultValue().equals(databaseDefaultValue))
		{
			hasChanges = true;
		}
		if (hasChanges) {
			mappingUpdater.addUpdateAttributeCommands(
					tableChanges.getSystemTableUpdates(), attribute);
		}

		// Once the column is marked for dropping, the rename, length, type, sequence-name and
		// start-value alterations are cleared. The drop and any create or delete sequence flags
		// remain.
		if (columnChanges.shouldDropColumn())
		{
			columnChanges.setAlterColumnName(false);
			columnChanges.setAlterColumnLength(false);
			columnChanges.setAlterColumnType(false);
			columnChanges.setAlterSequenceName(false);
			columnChanges.setAlterSequenceStartValue(false);
		}
	}

	/**
	 * Collect changes in case the attribute has become an autoNumber
	 */
	private void collectAttributeTypeToSequenceChanges(
			Entity databaseEntity, TableChangeInfo tableChanges,
			MappingUpdater mappingUpdater, Attribute attribute,
			Attribute databaseAttribute, ColumnChangeInfo columnChanges)
	{
		// If the old column is numeric, its own maximum seeds the sequence, but only when that
		// moves the start forward. For example, max 41 with start 10 gives 42 > 10, so current
		// becomes 41 and the start becomes 42. Max 5 with start 10 keeps start 10. Otherwise the
		// entity's id column is used instead.
		columnChanges.setCreateSequence(true);
		final AttributeSequence sequence = attribute.getAttributeSequence();
		if (isSuitableAsAutoNumber(databaseAttribute))
		{
			final Long maxValue = getMaxNumberValue(databaseAttribute);
			if ((maxValue != null)
					&& (maxValue + 1 > sequence.getStartValue()))
			{
				sequence.setCurrentDbValue(maxValue);
				setSequenceValues(columnChanges, maxValue);
			}
		}
		else
		{
			// The id column name comes from the mapper for this entity, and its maximum gives the
			// highest id issued so far.
			final String autoNumberColumnName =
					this.datastore
							.getMapper()
							.getColumnName(
									databaseEntity.getEntityName(),
									"id");
			Long maxValue =
					this.getMaxNumberValue(databaseEntity.getTableName(),
							autoNumberColumnName);

			// An empty table yields 0 here, not null, so the > 0 test skips it.
			if (maxValue != null && maxValue > 0)
			{
				// take the counter part of the generated id and offset it
				// by the start value
				long databaseGeneratedCounter =
						maxValue.longValue() & 0xffffffffffffL;
				// The mask keeps the low 48 bits as the counter part of the id, and that counter
				// is offset by the start value. For example, a counter of 7 with start 100 gives 7
				// + 99 = 106.
				maxValue =
						new Long(databaseGeneratedCounter
								+ (sequence.getStartValue() - 1));
				sequence.setCurrentDbValue(maxValue);
				setSequenceValues(columnChanges, maxValue);
			}
		}
		mappingUpdater.addCreateSequenceCommands(
				tableChanges.getSystemTableUpdates(), sequence);
	}

	/**
	 * Any well known primary numeric database type can be easily converted to
	 * an autoNumber.
	 * */
	private boolean isSuitableAsAutoNumber(Attribute databaseAttribute)
	{
		// Long, Integer, Float and Currency always qualify. Decimal qualifies only when precision
		// minus scale is below 19: precision 20 with scale 2 gives 18 and qualifies, while
		// precision 20 with scale 0 gives 20 and does not.
		final IMetaPrimitive.PrimitiveType attributeType = databaseAttribute.getType();
		return ((attributeType == IMetaPrimitive.PrimitiveType.Long)
				|| (attributeType == IMetaPrimitive.PrimitiveType.Integer)
				|| (attributeType == IMetaPrimitive.PrimitiveType.Float)
				|| (attributeType == IMetaPrimitive.PrimitiveType.Currency) || ((attributeType == IMetaPrimitive.PrimitiveType.Decimal) && (((databaseAttribute.getPrecision() - databaseAttribute
				.getScale()) < 19))));
	}

	private void setSequenceValues(final ColumnChangeInfo columnChanges,
			Long maxValue)
	{
		// Updates the Sequence on the model column representation, separate from the
		// AttributeSequence of the mapping. Example: max 41 gives start 42 and current 41. The
		// model column must carry a sequence.
		final Sequence sequence = columnChanges.getModelColumn().getSequence();
		sequence.setStartValue(maxValue + 1);
		sequence.setCurrentDbValue(maxValue);
	}

	/**
	 * Given the new sequence information and the old sequence information
	 * (which is implicitly stored in the databaseAttribute) update the column
	 * change information
	 * */
	private void collectAttributeSequenceStartValueChanges(
			TableChangeInfo tableChanges, MappingUpdater mappingUpdater,
			Attribute attribute, Attribute databaseAttribute,
			ColumnChangeInfo columnChanges)
	{
		// When the start value changed, the database column's current maximum decides whether the
		// start can really be altered. For example, max 50 with a new start of 100 gives 51 < 100,
		// so the start is altered and current becomes 99. A new start of 30 gives 51 < 30, which
		// is false, so the start is not altered, but the sequence mapping command is still issued.
		if (attribute.getAttributeSequence().getStartValue() != databaseAttribute
				.getAttributeSequence().getStartValue())
		{
			final Long maxValue = this.getMaxNumberValue(databaseAttribute);
			// resultSet.getLong reads SQL NULL as 0, so an empty table gives maxValue 0 and passes
			// whenever the new start is above 1. Null only comes back when the query returns no
			// row.
			if (maxValue == null
					|| maxValue + 1 < attribute.getAttributeSequence()
							.getStartValue())
			{
				columnChanges.setAlterSequenceStartValue(true);
				// when the startValue is changed then set currentValue
				// to
				// the new startValue-1
				attribute
						.getAttributeSequence()
						.setCurrentDbValue(
								attribute.getAttributeSequence()
										.getStartValue() - 1);
				mappingUpdater
						.addUpdateSequenceCurrentValueCommands(
								tableChanges.getSystemTableUpdates(),
								attribute.getAttributeSequence());
			}
			mappingUpdater.addUpdateSequenceCommands(
					tableChanges.getSystemTableUpdates(),
					attribute.getAttributeSequence());
		}
	}

	private void collectAttributeRenameInfo(TableChangeInfo tableChanges,
			MappingUpdater mappingUpdater, MappingModel model,
			Attribute attribute, Attribute databaseAttribute,
			ColumnChangeInfo columnChanges)
	{
		// The temporary name covers a new column name that already exists in the database table,
		// for example when two columns swap names.
		if (columnNameOccursInTable(attribute.getColumnName(),
				tableChanges.getDbTable()))
		{
			final String temporaryColumnName =
					mapper.getDatabaseName(StringUtils.remove(UUID
							.randomUUID().toString(), '-'), 0);
			columnChanges.setTemporaryName(temporaryColumnName);
		}
		columnChanges.setAlterColumnName(true);

		if (attribute.isAutoNumber())
		{
			if (databaseAttribute.isAutoNumber()
				&& (!attribute.getAttributeSequence().getName()
									.equals(databaseAttribute.getAttributeSequence().getName())))
			{
				columnChanges.setAlterSequenceName(true);
				// The sequence gets a temporary name when the column already uses one, or when the
				// new sequence name is already taken in the database model.
				if ((columnChanges.getTemporaryName() != null)
						|| sequenceNameOccursInModel(attribute
								.getAttributeSequence().getName(), model))
				{
					final String temporaryColumnName =
							mapper.getDatabaseName(
									StringUtils.remove(UUID.randomUUID()
											.toString(), '-'), 0);
					columnChanges
							.setTemporarySequenceName(temporaryColumnName);
				}
				mappingUpdater
						.addUpdateSequenceNameCommands(
								tableChanges.getSystemTableUpdates(),
								attribute.getAttributeSequence());
			}
		}
	}

	/**
	 * Marks the column for creation and, for an autonumber, seeds its sequence from the entity's
	 * existing id column. This uses the same mask-and-offset rule as
	 * collectAttributeTypeToSequenceChanges: a counter of 3 with start 1 gives current 3 and a new
	 * start of 4.
	 */
	private void collectAttributeCreateInfo(Entity entity,
			TableChangeInfo tableChanges, MappingUpdater mappingUpdater,
			Attribute attribute, ColumnChangeInfo columnChanges)
	{
		columnChanges.setCreateColumn(true);

		if (attribute.isAutoNumber()) // Get current value (if it is available)
		{
			final String autoNumberColumnName =
					this.datastore
							.getMapper()
							.getColumnName(
									entity.getEntityName(),
									"id");
			Long maxValue =
					this.getMaxNumberValue(entity.getTableName(),
							autoNumberColumnName);

			if (maxValue != null && maxValue > 0)
			{
				// take the counter part of the generated id and offset it
				// by the start value
				long databaseGeneratedCounter =
						maxValue.longValue() & 0xffffffffffffL;
				maxValue =
						new Long(
								databaseGeneratedCounter
										+ (attribute.getAttributeSequence()
												.getStartValue() - 1));

				final AttributeSequence newValueSequence =
						attribute.getAttributeSequence();
				newValueSequence.setCurrentDbValue(maxValue);
				setSequenceValues(columnChanges, maxValue);
			}
		}

		mappingUpdater.addCreateAttributeCommands(
				tableChanges.getSystemTableUpdates(), attribute);
	}

	/**
	 * Exact, case-sensitive comparison against every column of the given table.
	 */
	private static boolean columnNameOccursInTable(final String columnName,
			Table table)
	{
		for (Column column : table.getColumns())
			if (column.getColumnName().equals(columnName))
				return true;
		return false;
	}

	private Long getMaxNumberValue(Attribute attribute)
	{
		// Queries the table of the attribute's own entity using the attribute's column name.
		return getMaxNumberValue(attribute.getEntity().getTableName(),
				attribute.getColumnName());
	}

	/**
	 * Builds an OQL query equivalent to MAX(column) FROM table and renders it with the datastore's
	 * query renderer in a system context. It then runs the query on a connection taken from the
	 * datastore. The connection is closed in finally, and a failure while closing is ignored.
	 */
	private Long getMaxNumberValue(String tableName, String columnName)
	{
		final AggregateExpr maxExpression =
				new AggregateExpr(AggregateFunction.MAX,
						new SelectorLocation(columnName));
		FromClause from = new FromClause(new FromLocation(tableName));

		SelectQuery query = new SelectQuery();
		query.setSelectColumns(new SelectColumns(maxExpression));
		query.setFrom(from);
		QueryStringBuilder queryString =
				datastore.getQueryRenderer().render(
						datastore.getComponent().createSystemContext(), query);

		Connection connection = null;
		try
		{
			Long result = null;
			connection = datastore.getConnection();

			final Statement statement = connection.createStatement();
			final ResultSet resultSet =
					statement.executeQuery(queryString.toString());
			if (resultSet.next())
			{
				// getLong returns 0 for SQL NULL, which is what MAX yields on an empty table.
				result = resultSet.getLong(1);
			}
			resultSet.close();
			statement.close();
			return result;
		}
		catch (SQLException e)
		{
			// The rendered query text is included in the exception so the failing statement can be
			// seen.
			throw new ConnectionBusRuntimeException(
					"Failed to retrieve max auto number value when executing query: "
							+ queryString.toString(), e);
		}
		finally
		{
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (SQLException e)
				{
					// ignored
				}
			}
		}
	}

	/**
	 * databaseEntity may be null when the entity is new, and then every association counts as
	 * missing on the database side. Non-system associations are tracked as their own tables, while
	 * system associations become columns in the entity's table.
	 */
	private void collectAssociationUpdates(Entity entity,
			Entity databaseEntity, MappingUpdater mappingUpdater,
			MappingModel model)
	{
		for (Association association : entity.getParentAssociations())
		{
			final Association databaseAssociation =
					databaseEntity != null ? databaseEntity
							.getParentAssociation(association.getGuid()) : null;
			if (!"System.owner".equals(association.getAssociationName())
					&& !"System.changedBy".equals(association
							.getAssociationName()))
			{
				final TableChangeInfo tableChanges =
						getOrCreateTableChangeInfo(databaseAssociation,
								association, false);
				// Only an existing association with the same child entity is compared field by
				// field. All other cases fall through to table creation.
				if (databaseAssociation != null
						&& databaseAssociation
								.getChildEntity()
								.getGuid()
								.equals(association.getChildEntity().getGuid()))
				{
					boolean hasChanges = false;
					boolean tableDefinitionChanged = false;
					if (!association.getAssociationName().equals(
							databaseAssociation.getAssociationName()))
					{
						// check if table name is already used
						if (tableNameOccursInModel(
								association.getTableName(), model))
						{
							// Same clash handling as for entity renames: the new association table
							// name is already in use, so the rename goes through a random
							// temporary name.
							final String temporaryTableName =
									mapper.getDatabaseName(StringUtils.remove(
											UUID.randomUUID().toString(), '-'),
											0);
							tableChanges.setTemporaryName(temporaryTableName);
						}
						tableChanges.setAlterTableName(true);
						tableDefinitionChanged = true;
						hasChanges = true;
					}
					if (!association.getParentColumnName().equals(
							databaseAssociation.getParentColumnName()))
					{
						final Column modelColumn =
								tableChanges.getModelTable().getColumn(
										association.getParentColumnName());
						final ColumnChangeInfo columnChanges =
								tableChanges
										.getOrCreateColumnChangeInfo(
												tableChanges
														.getDbTable()
														.getColumn(
																databaseAssociation
																		.getParentColumnName()),
												modelColumn);
						// The temporary name covers the case where the new parent column name
						// already exists in the association table.
						if (columnNameOccursInTable(
								association.getParentColumnName(),
								tableChanges.getDbTable()))
						{
							final String temporaryColumnName =
									mapper.getDatabaseName(StringUtils.remove(
											UUID.randomUUID().toString(), '-'),
											0);
							columnChanges
									.setTemporaryName(temporaryColumnName);
						}
						columnChanges.setAlterColumnName(true);
						hasChanges = true;
						tableDefinitionChanged = true;
					}

					if (!association.getChildColumnName().equals(
							databaseAssociation.getChildColumnName()))
					{
						final Column modelColumn =
								tableChanges.getModelTable().getColumn(
										association.getChildColumnName());
						final ColumnChangeInfo columnChanges =
								tableChanges.getOrCreateColumnChangeInfo(
										tableChanges.getDbTable().getColumn(
												databaseAssociation
														.getChildColumnName()),
										modelColumn);
						// Same clash check as for the parent column, applied to the child column
						// name.
						if (columnNameOccursInTable(
								association.getChildColumnName(),
								tableChanges.getDbTable()))
						{
							final String temporaryColumnName =
									mapper.getDatabaseName(StringUtils.remove(
											UUID.randomUUID().toString(), '-'),
											0);
							columnChanges
									.setTemporaryName(temporaryColumnName);
						}
						columnChanges.setAlterColumnName(true);

						hasChanges = true;
						tableDefinitionChanged = true;
					}
					// change in parent of child type change for now only
					// drop table and create again
					if (!association.getChildEntity().getGuid()
							.equals(databaseAssociation.getChildEntity().getGuid())
							|| !association.getParentEntity().getGuid()
								.equals(databaseAssociation.getParentEntity().getGuid()))
					{
						hasChanges = true;
						tableChanges.setDropTable(true);
						tableChanges.setCreateTable(true);
					}
					// After any rename, every database index on the association table is removed
					// and every model index is recreated, so no index refers to an old column
					// name.
					if (tableDefinitionChanged)
					{
						// remove all database indices to be sure that no index
						// on the old column name is still there
						for (Index databaseIndex : tableChanges.getDbTable().getIndices())
						{
							tableChanges.addIndexToRemove(databaseIndex);
						}
						// recreate all association indices
						for (Index newIndex : tableChanges.getModelTable().getIndices())
							tableChanges.addIndexToCreate(newIndex);
					}

					if (hasChanges)
					{
						mappingUpdater.addUpdateAssociationCommands(
								tableChanges.getSystemTableUpdates(),
								association);
					}
				}
				else
				{
					// The association is new, or its child entity changed. In the second case the
					// removal pass has already set drop on this same record, so the table is
					// dropped and then created.
					tableChanges.setCreateTable(true);
					mappingUpdater.addCreateAssociationCommands(
							tableChanges.getSystemTableUpdates(), association);
				}
			}
			else
			{
				// System associations are columns in the table of the entity
				if (databaseAssociation == null
						|| !databaseAssociation
								.getChildEntity()
								.getGuid()
								.equals(association.getChildEntity().getGuid()))
				{
					// This finds the entity's existing record, because the update pass created it
					// under the same GUID before calling here.
					final TableChangeInfo tableChanges =
							getOrCreateTableChangeInfo(databaseEntity, entity);
					final ColumnChangeInfo columnChanges =
							getOrCreateColumnChangeInfo(tableChanges, null,
									association.getChildColumnName());
					columnChanges.setCreateColumn(true);
					mappingUpdater
							.addCreateAssociationCommands(
									tableChanges.getSystemTableUpdates(),
									association);
				}
			}
		}
	}

	/**
	 * An existing index is recreated when its name differs, when its attribute count differs, or
	 * when any attribute pair at the same position differs in column GUID or sort direction. For
	 * example, (A asc, B asc) against (B asc, A asc) differs at the first pair.
	 */
	private void collectIndexUpdates(Entity entity,
			Entity databaseEntity, TableChangeInfo tableChanges,
			MappingUpdater mappingUpdater)
	{
		for (EntityIndex modelIndex : entity.getIndices())
		{
			final EntityIndex databaseIndex =
					databaseEntity.getIndex(modelIndex.getGuid());
			final Index newIndex =
					representationConverter.convertToIndex(
							tableChanges.getModelTable(), modelIndex);
			if (databaseIndex == null)
			{
				tableChanges.addIndexToCreate(newIndex);
				mappingUpdater.addCreateIndexCommands(
						tableChanges.getSystemTableUpdates(), modelIndex);
			}
			else
			{
				boolean hasChanges = false;
				final Index oldIndex =
						representationConverter.convertToIndex(
								tableChanges.getDbTable(), databaseIndex);
				if (!modelIndex.getName().equals(databaseIndex.getName()))
				{
					tableChanges.addIndexToRemove(oldIndex);
					tableChanges.addIndexToCreate(newIndex);
					hasChanges = true;
				}
				else if (modelIndex.getAttributes().size() != databaseIndex
						.getAttributes().size())
				{
					tableChanges.addIndexToRemove(oldIndex);
					tableChanges.addIndexToCreate(newIndex);
					hasChanges = true;
				}
				else
				{
					final Iterator<IndexAttribute> indexAttributeIterator =
							modelIndex.getAttributes().iterator();
					final Iterator<IndexAttribute> databaseIndexAttributeIterator =
							databaseIndex.getAttributes().iterator();
					// Both iterators are advanced together, which is safe because the previous
					// branch has already established that the sizes are equal.
					while (indexAttributeIterator.hasNext())
					{
						final IndexAttribute indexAttribute =
								indexAttributeIterator.next();
						final IndexAttribute databaseIndexAttribute =
								databaseIndexAttributeIterator.next();

						if (!indexAttribute
								.getIndexColumnGuid()
								.equals(databaseIndexAttribute
										.getIndexColumnGuid())
								|| (indexAttribute.getSortDirection() != databaseIndexAttribute
										.getSortDirection()))
						{
							tableChanges.addIndexToRemove(oldIndex);
							tableChanges.addIndexToCreate(newIndex);
							hasChanges = true;
						}
					}
				}
				// On any change the index mapping is dropped before it is created again, in that
				// order.
				if (hasChanges)
				{
					// drop the index before creating it again
					mappingUpdater.addDropIndexCommands(
							tableChanges.getSystemTableUpdates(), modelIndex);
					mappingUpdater.addCreateIndexCommands(
							tableChanges.getSystemTableUpdates(), modelIndex);
				}
			}
		}
	}

	private TableChangeInfo getOrCreateTableChangeInfo(
			Entity databaseEntity, Entity modelEntity)
	{
		// The database GUID is preferred, with the model GUID used when no database entity exists.
		// At least one side must be non-null. Both models share the GUID of a given entity, so
		// both passes reach the same record.
		final UUID guid =
				databaseEntity != null ? databaseEntity.getGuid()
						: modelEntity.getGuid();
		TableChangeInfo tableChanges = this.tableChanges.get(guid);
		if (tableChanges == null)
		{
			final Table dbTable =
					(databaseEntity != null) ? getTable(databaseEntity,
							TableType.DATABASE) : null;
			final Table modelTable =
					(modelEntity != null) ? getTable(modelEntity,
							TableType.MODEL) : null;
			tableChanges = new TableChangeInfo(dbTable, modelTable);
			this.tableChanges.put(guid, tableChanges);
		}
		return tableChanges;
	}

	/**
	 * Same lookup for associations. The system flag only affects which cache key getTable uses,
	 * and every caller in this class passes false.
	 */
	private TableChangeInfo getOrCreateTableChangeInfo(
			Association databaseAssociation, Association modelAssociation,
			boolean system)
	{
		final UUID guid =
				databaseAssociation != null ? databaseAssociation.getGuid()
						: modelAssociation.getGuid();
		TableChangeInfo tableChanges = this.tableChanges.get(guid);
		if (tableChanges == null)
		{
			final Table dbTable =
					(databaseAssociation != null) ? getTable(
							databaseAssociation, TableType.DATABASE, system) : null;
			final Table modelTable =
					(modelAssociation != null) ? getTable(modelAssociation,
							TableType.MODEL, system) : null;
			tableChanges = new TableChangeInfo(dbTable, modelTable);
			this.tableChanges.put(guid, tableChanges);
		}
		return tableChanges;
	}

	private static ColumnChangeInfo getOrCreateColumnChangeInfo(
			TableChangeInfo tableChanges, final Attribute databaseAttribute,
			final Attribute modelAttribute)
	{
		// Reduces each attribute to its column name, with null for a missing side, and resolves
		// the names in the record's tables.
		return getOrCreateColumnChangeInfo(tableChanges,
				(databaseAttribute != null) ? databaseAttribute
						.getColumnName() : null,
				(modelAttribute != null) ? modelAttribute.getColumnName()
						: null);
	}

	private static ColumnChangeInfo getOrCreateColumnChangeInfo(
			TableChangeInfo tableChanges, final String databaseColumnName,
			final String modelColumnName)
	{
		Column databaseColumn = null;
		Column modelColumn = null;
		// A database column name requires the record to have a database table, and a model column
		// name requires a model table. For example, the removal pass passes null for the model
		// side.
		if (databaseColumnName != null)
		{
			databaseColumn = tableChanges.getDbTable().getColumn(databaseColumnName);
		}
		if (modelColumnName != null)
		{
			modelColumn = tableChanges.getModelTable().getColumn(modelColumnName);
		}
		return tableChanges.getOrCreateColumnChangeInfo(databaseColumn,modelColumn);
	}

	private Table getTable(Entity entity, TableType tableType)
	{
		// Each entity is converted at most once per side. Later calls return the same Table
		// instance, so column and index lookups hit one object.
		Table table = null;
		if (tableType == TableType.DATABASE)
			table = databaseTableMap.get(entity.getGuid());
		else
			table = modelTableMap.get(entity.getGuid());
		if (table == null)
		{
			table = representationConverter.convertToTable(entity);
			if (tableType == TableType.DATABASE)
				databaseTableMap.put(entity.getGuid(), table);
			else
				modelTableMap.put(entity.getGuid(), table);
		}
		return table;
	}

	private Table getTable(Association association, TableType tableType,
			boolean system)
	{
		// A system association lives in its parent entity's table, so it is cached under that
		// entity's GUID. If the entity table is already cached, that table is returned instead of
		// a converted association table.
		final UUID guid =
				system ? association.getParentEntity().getGuid() : association
						.getGuid();
		Table table = null;
		if (tableType == TableType.DATABASE)
			table = databaseTableMap.get(guid);
		else
			table = modelTableMap.get(guid);
		if (table == null)
		{
			table = representationConverter.convertToTable(association);
			if (tableType == TableType.DATABASE)
				databaseTableMap.put(guid, table);
			else
				modelTableMap.put(guid, table);
		}
		return table;
	}

}
