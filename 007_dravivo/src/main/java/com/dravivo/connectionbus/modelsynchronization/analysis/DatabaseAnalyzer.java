/*
 * Compares two MappingModels, one describing what the database currently holds and one describing
 * the application model, and turns the differences into table, column, index and sequence change
 * records plus system-table commands on a MappingUpdater. collectDatabaseRemovals walks the
 * database-side entities to find entities, associations, attributes and indices that are gone from
 * the model. collectDatabaseUpdates walks the model-side entities to find creations, renames,
 * type, inheritance and sequence changes, then handles associations in a second pass. Both methods
 * share the TableChangeInfo map from tableChanges(), keyed by entity or association guid, and two
 * caches of converted Table objects, so the first call for a guid decides which tables its change
 * record holds. For auto-number sequences the live database is queried with MAX or COUNT to seed
 * current values.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis;

import com.dravivo.basis.connectionbus.requests.AggregateFunction;
import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.Version;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Association;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Attribute;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.AttributeSequence;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Entity;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.EntityIndex;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.IndexAttribute;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingModel;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingUpdater;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.ColumnChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.InheritanceAssociationInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.InheritanceInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Index;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Sequence;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.datastorage.model.MemberDataType;
import com.dravivo.logging.ILogManager;
import com.dravivo.shared.util.StringUtils;
import com.dravivo.shared.util.uuid.RandomUuid;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import scala.Option;
import scala.jdk.CollectionConverters;

/**
 * This class is used to analyze the current database structure and compare it
 * to the current model structure for creating, updating or removing the database structure.
 */
public class DatabaseAnalyzer extends DatabaseAnalyzerBase {

    /**
     * Source of the mapper, the query renderer and the JDBC connections used for the aggregate
     * queries.
     */
    private final JdbcDataStore datastore;

    /**
     * Caches of converted Table representations, one per side, keyed by entity guid, association
     * guid or, for associations looked up with useParent, the parent entity guid. Repeated lookups
     * therefore return the same Table instance, so change records and inheritance infos built for
     * one guid all refer to one object.
     */
    private final Map<UUID, Table> databaseTableMap;
    private final Map<UUID, Table> modelTableMap;

    /**
     * The base class receives a RepresentationConverterImpl built from the datastore's mapper, and
     * getRepresentationConverter() returns it for every entity, association and index conversion
     * below.
     */
    public DatabaseAnalyzer(JdbcDataStore datastore, ILogManager logManager, Version platformVersion) {
        super(datastore, logManager, new RepresentationConverterImpl(datastore.getMapper()));

        this.datastore = datastore;
        this.databaseTableMap = new HashMap<UUID, Table>();
        this.modelTableMap = new HashMap<UUID, Table>();
    }

    /**
     * Copies the current sequence value from each auto-number attribute in databaseMappingModel
     * onto the attribute with the same guid in modelMappingModel. The copy is skipped when the
     * entity or attribute is missing from modelMappingModel or is not auto-number there.
     */
    @Override
    public void setSequenceCurrentDbValueInformation(MappingModel databaseMappingModel, MappingModel modelMappingModel) {
        for (Entity modelEntity : databaseMappingModel.getEntities()) {
            for (Attribute modelAttribute : modelEntity.getAttributes()) {
                if (modelAttribute.isAutoNumber()) {
                    Entity databaseEntity = modelMappingModel.getEntity(modelEntity.guid());
                    if (databaseEntity == null) {
                        continue;
                    }

                    Attribute databaseAttribute = databaseEntity.getAttribute(modelAttribute.getGuid());
                    if (databaseAttribute == null || !databaseAttribute.isAutoNumber()) {
                        continue;
                    }

                    // The value read from the databaseMappingModel side overwrites the
                    // modelMappingModel side; the start value is left unchanged.
                    databaseAttribute.getAttributeSequence().setCurrentDbValue(modelAttribute.getAttributeSequence().getCurrentDbValue());
                }
            }
        }
    }

    /**
     * Records everything that exists in databaseMappingModel but is gone from, or no longer
     * matches, modelMappingModel. The first loop handles association tables (every association
     * except the two simple ones), the second handles entity tables, columns, simple associations,
     * indices, remote primary keys and unique constraints. Within this method the association
     * change records therefore enter tableChanges() before the entity records of the second loop.
     */
    @Override
    public void collectDatabaseRemovals(MappingModel databaseMappingModel, MappingModel modelMappingModel, MappingUpdater updater) {
        for (Entity modelEntity : databaseMappingModel.getEntities()) {
            Entity databaseEntity = modelMappingModel.getEntity(modelEntity.guid());
            // The entity is gone from the model, so each of its non-simple parent associations is
            // dropped; simple ones are dropped with the entity in the second loop.
            if (databaseEntity == null) {
                // Entity removal
                for (Association parentAssociation : modelEntity.getParentAssociations()) {
                    if (isSimpleAssociation(parentAssociation)) {
                        continue;
                    }

                    TableChangeInfo tableChangeInfo = getOrCreateTableChangeInfo(parentAssociation, null, false);
                    // Only concrete associations have a physical table to drop; a non-concrete one
                    // still gets its system table commands.
                    tableChangeInfo.dropTable_$eq(parentAssociation.isConcrete());
                    updater.addDropAssociationCommands(tableChangeInfo.getSystemTableUpdates(), parentAssociation);
                }
                continue;
            }

            for (Association modelParentAssociation : modelEntity.getParentAssociations()) {
                Association databaseParentAssociation = databaseEntity.getParentAssociation(modelParentAssociation.guid());
                // An association counts as kept only when its guid still exists and its child
                // entity guid is unchanged. A changed child entity falls through to the removal
                // below, and collectAssociationUpdates creates it again under the same guid.
                if ((databaseParentAssociation != null) &&
                    databaseParentAssociation.childEntity().guid().equals(modelParentAssociation.childEntity().guid())) {
                    if (isSimpleAssociation(modelParentAssociation)) {
                        continue;
                    }

                    TableChangeInfo tableChangeInfo = getOrCreateTableChangeInfo(modelParentAssociation, databaseParentAssociation, false);

                    // For kept associations only unique constraints that no longer exist in the
                    // model are collected for removal.
                    collectUniqueConstraintRemovals(databaseParentAssociation.uniqueConstraints(), modelParentAssociation.uniqueConstraints(), tableChangeInfo, updater);

                    continue;
                }

                if (isSimpleAssociation(modelParentAssociation)) {
                    continue;
                }

                // Association removal
                TableChangeInfo tableChangeInfo = getOrCreateTableChangeInfo(modelParentAssociation, databaseParentAssociation, false);
                // Here the association is missing from the model or points at another child
                // entity, so its table is dropped if concrete.
                tableChangeInfo.dropTable_$eq(modelParentAssociation.isConcrete());
                updater.addDropAssociationCommands(tableChangeInfo.getSystemTableUpdates(), modelParentAssociation);
            }
        }

        for (Entity modelEntity : databaseMappingModel.getEntities()) {
            Entity databaseEntity = modelMappingModel.getEntity(modelEntity.guid());

            // The entity from databaseMappingModel is passed as the database side, the one from
            // modelMappingModel (null for a removed entity) as the model side.
            TableChangeInfo tableChangeInfo = getOrCreateTableChangeInfo(modelEntity, databaseEntity);

            if (databaseEntity == null) {
                // A removed concrete sub-entity records the database-side inheritance tree and is
                // flagged to remove the rows of its super tables as well.
                if (modelEntity.superEntityGuid() != null && modelEntity.isConcrete()) {
                    tableChangeInfo.dbInheritanceInfo_$eq(getInheritanceStructure(databaseMappingModel, tableChangeInfo.getDbTable(), modelEntity, TableType.DATABASE()));
                    tableChangeInfo.removeSuperRows_$eq(true);
                }

                tableChangeInfo.dropTable_$eq(modelEntity.isConcrete());
                updater.addDropEntityCommands(tableChangeInfo.getSystemTableUpdates(), modelEntity);

                // Simple associations are not given their own change record; their system table
                // entries are dropped together with the entity.
                for (Association simpleParentAssociation : modelEntity.getParentAssociations()) {
                    if (isSimpleAssociation(simpleParentAssociation)) {
                        updater.addDropAssociationCommands(tableChangeInfo.getSystemTableUpdates(), simpleParentAssociation);
                    }
                }
                continue;
            }

            // Attributes whose guid is absent from the model side become column drops on this
            // entity's table.
            for (Attribute modelAttribute : modelEntity.getAttributes()) {
                if (databaseEntity.getAttribute(modelAttribute.getGuid()) == null) {
                    // Attribute removal
                    ColumnChangeInfo columnInfo = getOrCreateColumnChangeInfo(tableChangeInfo, Option.apply(modelAttribute), Option.empty());
                    columnInfo.setDropColumn(true);
                    updater.addDropAttributeCommands(tableChangeInfo.getSystemTableUpdates(), modelAttribute);
                }
            }

            // Only simple associations are handled here, as a column on the entity's own table
            // named by childColumnName; non-simple ones were handled in the first loop.
            for (Association modelParentAssociation : modelEntity.getParentAssociations()) {
                Association databaseParentAssociation = databaseEntity.getParentAssociation(modelParentAssociation.guid());
                if ((databaseParentAssociation != null) &&
                    databaseParentAssociation.childEntity().guid().equals(modelParentAssociation.childEntity().guid())) {
                    continue;
                }

                if (!isSimpleAssociation(modelParentAssociation)) {
                    continue;
                }

                // Attribute removal (Association)
                ColumnChangeInfo columnInfo = getOrCreateColumnChangeInfoByName(tableChangeInfo, Option.apply(modelParentAssociation.childColumnName()), Option.empty());
                columnInfo.setDropColumn(true);
                updater.addDropAssociationCommands(tableChangeInfo.getSystemTableUpdates(), modelParentAssociation);
            }

            for (EntityIndex modelIndex : modelEntity.getIndices()) {
                Option<EntityIndex> databaseIndex = databaseEntity.getIndex(modelIndex.getGuid());
                // The name check prevents queuing the same index twice when an index of that name
                // is already listed for removal on this table.
                if (databaseIndex.isEmpty() && tableChangeInfo.getIndexToRemove(modelIndex.getName()).isEmpty()) {
                    tableChangeInfo.addIndexToRemove(getRepresentationConverter().convertToIndex(tableChangeInfo.getDbTable(), modelIndex));
                    updater.addDropIndexCommands(tableChangeInfo.getSystemTableUpdates(), modelIndex);
                }
            }

            collectRemotePrimaryKeyRemovals(databaseEntity, modelEntity);

            collectUniqueConstraintRemovals(databaseEntity.uniqueConstraints(), modelEntity.uniqueConstraints(), tableChangeInfo, updater);
        }
    }

    /**
     * Associations named System.owner or System.changedBy are handled as a column on the entity's
     * own table instead of a separate association table; every other association has its own table
     * change record.
     */
    private boolean isSimpleAssociation(Association association) {
        return "System.owner".equals(association.associationName()) || "System.changedBy".equals(association.associationName());
    }

    /**
     * Records everything in modelMappingModel that is new or changed relative to
     * databaseMappingModel. Entities are processed first, each fully (table, rename, inheritance,
     * columns, indices, unique constraints); associations run in a second pass so that every
     * entity's change record is already registered before any association is examined.
     */
    @Override
    public void collectDatabaseUpdates(MappingModel databaseMappingModel, MappingModel modelMappingModel, MappingUpdater updater, Mapper mapperModel) {
        for (Entity modelEntity : modelMappingModel.getEntities()) {
            Entity databaseEntity = databaseMappingModel.getEntity(modelEntity.guid());

            TableChangeInfo tableChangeInfo = getOrCreateTableChangeInfo(databaseEntity, modelEntity);

            // A new entity needs no comparison: its table is created only when concrete, and the
            // remaining steps of this loop are skipped.
            if (databaseEntity == null) {
                tableChangeInfo.createTable_$eq(modelEntity.isConcrete());
                updater.addCreateEntityCommands(tableChangeInfo.getSystemTableUpdates(), modelEntity);
                continue;
            }

            // Rename and inheritance checks are both always called, since each records its own
            // flags on the change record; the results are only ORed afterwards.
            boolean updateEntity = collectEntityRenameChanges(databaseMappingModel, updater, mapperModel, modelEntity, databaseEntity, tableChangeInfo);

            if (collectEntityInheritanceChanges(modelEntity, databaseEntity, tableChangeInfo)) {
                updateEntity = true;
            }

            // When the remote table check succeeds the entity table is dropped, and the update
            // path below still records the inheritance trees and update commands.
            if (shouldRemoveRemoteEntityTable(modelEntity, databaseEntity)) {
                updateEntity = true;
                tableChangeInfo.dropTable_$eq(true);
            }

            // Both inheritance trees are built only when the entity itself changed: the database
            // tree from databaseMappingModel and the model tree from modelMappingModel, each using
            // its own Table cache.
            if (updateEntity) {
                tableChangeInfo.dbInheritanceInfo_$eq(getInheritanceStructure(databaseMappingModel, tableChangeInfo.getDbTable(), databaseEntity, TableType.DATABASE()));
                tableChangeInfo.modelInheritanceInfo_$eq(getInheritanceStructure(modelMappingModel, tableChangeInfo.getModelTable(), modelEntity, TableType.MODEL()));
                updater.addUpdateEntityCommands(tableChangeInfo.getSystemTableUpdates(), modelEntity);
            }

            collectRemotePrimaryKeyUpdates(modelEntity, databaseEntity, tableChangeInfo);

            collectAttributeUpdates(modelEntity, databaseEntity, tableChangeInfo, updater, databaseMappingModel);

            collectIndexUpdates(modelEntity, databaseEntity, tableChangeInfo, updater);

            collectUniqueConstraintCreates(modelEntity.uniqueConstraints(), databaseEntity.uniqueConstraints(), tableChangeInfo, updater);
        }

        // Runs for every model entity, including new ones, where databaseEntity is null and all
        // their associations are treated as new.
        for (Entity modelEntity : modelMappingModel.getEntities()) {
            Entity databaseEntity = databaseMappingModel.getEntity(modelEntity.guid());

            collectAssociationUpdates(modelEntity, databaseEntity, updater, databaseMappingModel);
        }
    }

    /**
     * Classifies a change of super entity into three cases, returning false when both guids are
     * equal or both null. For example, a model super guid of null against a database super guid of
     * X sets deleteInheritance; X against null sets addInheritance; X against Y sets
     * moveInheritance.
     */
    private boolean collectEntityInheritanceChanges(Entity modelEntity, Entity databaseEntity, TableChangeInfo tableChangeInfo) {
        if (Objects.equals(modelEntity.superEntityGuid(), databaseEntity.superEntityGuid())) {
            return false;
        }

        if (modelEntity.superEntityGuid() == null) {
            tableChangeInfo.deleteInheritance_$eq(true);
        } else if (databaseEntity.superEntityGuid() == null) {
            tableChangeInfo.addInheritance_$eq(true);
        } else {
            tableChangeInfo.moveInheritance_$eq(true);
        }

        return true;
    }

    /**
     * Detects an entity rename by comparing entity names and, when renamed, records the table
     * rename plus the follow-on updates for simple associations and auto-number sequence names.
     * Returns true only for a rename.
     */
    private boolean collectEntityRenameChanges(MappingModel databaseMappingModel, MappingUpdater updater, Mapper mapperModel, Entity modelEntity, Entity databaseEntity, TableChangeInfo tableChangeInfo) {
        boolean changed = false;
        if (!modelEntity.entityName().equals(databaseEntity.entityName())) {
            // When the new table name is still used by any entity or association table in
            // databaseMappingModel, for example when two entities swap names, a random temporary
            // name is recorded for this table.
            if (tableNameOccursInModel(modelEntity.tableName(), databaseMappingModel)) {
                String tempName = StringUtils.remove(RandomUuid.weakUuid().toString(), '-');
                tableChangeInfo.tempName_$eq(mapperModel.getDatabaseName(tempName, 0));
            }

            // Non-concrete entities have no table, so only the system table commands follow for
            // them.
            tableChangeInfo.alterTableName_$eq(modelEntity.isConcrete());

            // Simple associations are stored on the renamed table, so their system table entries
            // are updated when they already existed in the database.
            for (Association modelParentAssociation : modelEntity.getParentAssociations()) {
                if ("System.owner".equals(modelParentAssociation.associationName()) ||
                    "System.changedBy".equals(modelParentAssociation.associationName())) {
                    Association databaseParentAssociation = databaseEntity.getParentAssociation(modelParentAssociation.guid());
                    if (databaseParentAssociation != null) {
                        updater.addUpdateAssociationCommands(tableChangeInfo.getSystemTableUpdates(), modelParentAssociation);
                    }
                }
            }

            for (Attribute modelAttribute : modelEntity.getAttributes()) {
                Attribute databaseAttribute = databaseEntity.getAttribute(modelAttribute.getGuid());
                // A sequence rename is recorded only when the attribute was and stays auto-number
                // and the sequence name itself differs.
                if (modelAttribute.isAutoNumber() && databaseAttribute != null && databaseAttribute.isAutoNumber() && !modelAttribute.getAttributeSequence().getName().equals(databaseAttribute.getAttributeSequence().getName())) {
                    ColumnChangeInfo columnInfo = getOrCreateColumnChangeInfo(tableChangeInfo, Option.apply(databaseAttribute), Option.apply(modelAttribute));
                    columnInfo.setAlterSequenceName(true);

                    // A temporary sequence name is used when the table is being renamed through a
                    // temporary name, or when the new sequence name is already taken in
                    // databaseMappingModel.
                    if (tableChangeInfo.tempName() != null || sequenceNameOccursInModel(modelAttribute.getAttributeSequence().getName(), databaseMappingModel)) {
                        String tempName = StringUtils.remove(RandomUuid.weakUuid().toString(), '-');
                        columnInfo.setTemporarySequenceName(mapperModel.getDatabaseName(tempName, 0));
                    }
                    updater.addUpdateSequenceNameCommands(tableChangeInfo.getSystemTableUpdates(), modelAttribute.getAttributeSequence());
                }
            }

            changed = true;
        }
        return changed;
    }

    /**
     * Searches both entity tables and association tables, since either kind of table can hold the
     * name.
     */
    private static boolean tableNameOccursInModel(String name, MappingModel model) {
        for (Entity modelEntity : model.getEntities()) {
            if (modelEntity.tableName().equals(name)) {
                return true;
            }

            for (Association modelParentAssociation : modelEntity.getParentAssociations()) {
                if (modelParentAssociation.tableName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only auto-number attributes carry a sequence, so other attributes are skipped before the
     * name is read.
     */
    private boolean sequenceNameOccursInModel(String name, MappingModel model) {
        for (Entity modelEntity : model.getEntities()) {
            for (Attribute modelAttribute : modelEntity.getAttributes()) {
                if (modelAttribute.isAutoNumber()) {
                    if (modelAttribute.getAttributeSequence().getName().equals(name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds the full inheritance tree around an entity: its own node with association infos, the
     * chain of super entities up to the root, and all sub entities recursively below it.
     */
    private InheritanceInfo getInheritanceStructure(MappingModel model, Table table, Entity entity, TableType tableType) {
        InheritanceInfo info = new InheritanceInfo(entity.entityName(), table);
        info.addAssociationInfos(getAssociationInfos(entity, tableType));
        addSuperInheritanceInfo(model, info, entity, tableType);
        addSubInheritanceInfoItems(info, entity, tableType);
        return info;
    }

    /**
     * Walks upward one super entity per call, linking each new node as the super of the previous
     * one; the recursion ends at the entity whose superEntityGuid is null. Sibling sub entities of
     * the super types are not added.
     */
    private void addSuperInheritanceInfo(MappingModel model, InheritanceInfo info, Entity entity, TableType tableType) {
        if (entity.superEntityGuid() != null) {
            Entity superEntity = model.getEntity(entity.superEntityGuid());
            Table table = getTable(superEntity, tableType);
            InheritanceInfo superInfo = new InheritanceInfo(superEntity.entityName(), table);
            superInfo.addAssociationInfos(getAssociationInfos(superEntity, tableType));
            info.setSuperInheritanceInfo(superInfo);
            addSuperInheritanceInfo(model, superInfo, superEntity, tableType);
        }
    }

    /**
     * Depth-first walk down the sub entity tree, so every descendant appears as a nested sub node
     * with its own association infos.
     */
    private void addSubInheritanceInfoItems(InheritanceInfo info, Entity entity, TableType tableType) {
        for (Entity subEntity : entity.getSubEntities()) {
            Table subTable = getTable(subEntity, tableType);
            InheritanceInfo subInfo = new InheritanceInfo(subEntity.entityName(), subTable);
            subInfo.addAssociationInfos(getAssociationInfos(subEntity, tableType));
            info.addSubInheritanceInfo(subInfo);
            addSubInheritanceInfoItems(subInfo, subEntity, tableType);
        }
    }

    /**
     * Collects, for one entity, the association tables and the columns in them that refer to this
     * entity, for use in the inheritance tree.
     */
    private List<InheritanceAssociationInfo> getAssociationInfos(Entity entity, TableType tableType) {
        List<InheritanceAssociationInfo> associations = new ArrayList<InheritanceAssociationInfo>();
        // Simple parent associations are skipped here; they appear only in the child association
        // loop below, flagged as system.
        for (Association parentAssociation : entity.getParentAssociations()) {
            if ("System.owner".equals(parentAssociation.associationName()) || "System.changedBy".equals(parentAssociation.associationName())) {
                continue;
            }

            Table table = getTable(parentAssociation, tableType, false);
            List<Column> columns = new ArrayList<Column>();
            columns.add(table.getColumn(parentAssociation.parentColumnName()));
            // For a self-referencing association both the parent and the child column point at
            // this entity, so both are included.
            if (parentAssociation.parentEntity().guid().equals(parentAssociation.childEntity().guid())) {
                columns.add(table.getColumn(parentAssociation.childColumnName()));
            }
            associations.add(new InheritanceAssociationInfo(table, CollectionConverters.IterableHasAsScala(columns).asScala(), false));
        }

        for (Association childAssociation : entity.getChildAssociations()) {
            // Self-references were already covered by the parent association loop above and would
            // otherwise be listed twice.
            if (childAssociation.parentEntity().guid().equals(childAssociation.childEntity().guid())) {
                continue;
            }

            boolean system = "System.owner".equals(childAssociation.associationName()) || "System.changedBy".equals(childAssociation.associationName());
            // For system associations the table lookup uses the association's parent entity guid
            // as cache key, which returns that entity's table when it is already cached.
            Table table = getTable(childAssociation, tableType, system);
            List<Column> columns = new ArrayList<Column>();
            columns.add(table.getColumn(childAssociation.childColumnName()));
            associations.add(new InheritanceAssociationInfo(table, CollectionConverters.IterableHasAsScala(columns).asScala(), system));
        }

        return associations;
    }

    /**
     * For each model attribute, creates a column change record with both sides and dispatches to
     * the create or change path. Attributes present only on the database side are handled in
     * collectDatabaseRemovals.
     */
    private void collectAttributeUpdates(Entity modelEntity, Entity databaseEntity, TableChangeInfo tableChangeInfo, MappingUpdater updater, MappingModel databaseMappingModel) {
        for (Attribute modelAttribute : modelEntity.getAttributes()) {
            Attribute databaseAttribute = databaseEntity.getAttribute(modelAttribute.getGuid());

            ColumnChangeInfo columnChangeInfo = getOrCreateColumnChangeInfo(tableChangeInfo, Option.apply(databaseAttribute), Option.apply(modelAttribute));
            if (databaseAttribute == null) {
                collectAttributeCreateInfo(databaseEntity, tableChangeInfo, updater, modelAttribute, columnChangeInfo);
            } else {
                collectAttributeChangeInfo(databaseEntity, tableChangeInfo, updater, databaseMappingModel, modelAttribute, databaseAttribute, columnChangeInfo);
            }
        }
    }

    /**
     * Compares one attribute that exists on both sides and collects rename, column type,
     * auto-number and default value changes. Any of them adds a single update attribute command at
     * the end.
     */
    private void collectAttributeChangeInfo(Entity databaseEntity, TableChangeInfo tableChangeInfo, MappingUpdater updater, MappingModel databaseMappingModel, Attribute modelAttribute, Attribute databaseAttribute, ColumnChangeInfo columnChangeInfo) {
        boolean update = false;
        // Attribute names are compared, and the column and sequence renames follow from that.
        if (!modelAttribute.getAttributeName().equals(databaseAttribute.getAttributeName())) {
            collectAttributeRenameInfo(tableChangeInfo, updater, databaseMappingModel, modelAttribute, databaseAttribute, columnChangeInfo);
            update = true;
        }

        if (ColumnTypeAnalyzer.setColumnChanges(modelAttribute, databaseAttribute, columnChangeInfo, getRepresentationConverter())) {
            update = true;
        }

        // Three auto-number cases: stays auto-number (start value check only, which does not set
        // the update flag), becomes auto-number (sequence created and seeded), stops being
        // auto-number (sequence dropped).
        if (modelAttribute.isAutoNumber()) {
            if (databaseAttribute.isAutoNumber()) {
                collectAttributeSequenceStartValueChanges(tableChangeInfo, updater, modelAttribute, databaseAttribute, columnChangeInfo);
            } else {
                collectAttributeTypeToSequenceChanges(databaseEntity, tableChangeInfo, updater, modelAttribute, databaseAttribute, columnChangeInfo);
                update = true;
            }
        } else if (databaseAttribute.isAutoNumber()) {
            columnChangeInfo.setDeleteSequence(true);
            updater.addDropSequenceCommands(tableChangeInfo.getSystemTableUpdates(), databaseAttribute.getAttributeSequence());
            update = true;
        }

        // A null database default counts as an empty string; for example a null database default
        // against a model default of "" raises no update. The model default is used directly and
        // must be non-null.
        String databaseDefaultValue = databaseAttribute.getDefaultValue() == null ? "" : databaseAttribute.getDefaultValue();
        if (!modelAttribute.getDefaultValue().equals(databaseDefaultValue)) {
            update = true;
        }

        if (update) {
            updater.addUpdateAttributeCommands(tableChangeInfo.getSystemTableUpdates(), modelAttribute);
        }

        // When the column is marked to be dropped at this point, the alter flags are cleared so
        // that only the drop remains for this column.
        if (columnChangeInfo.shouldDropColumn()) {
            columnChangeInfo.setAlterColumnName(false);
            columnChangeInfo.setAlterColumnType(false);
            columnChangeInfo.setAlterSequenceName(false);
            columnChangeInfo.setAlterSequenceStartValue(false);
        }
    }

    /**
     * Creates a sequence for an existing column that becomes auto-number and seeds it from the
     * data already in the table, so new numbers follow the existing ones.
     */
    private void collectAttributeTypeToSequenceChanges(Entity databaseEntity, TableChangeInfo tableChangeInfo, MappingUpdater updater, Attribute modelAttribute, Attribute databaseAttribute, ColumnChangeInfo columnChangeInfo) {
        columnChangeInfo.setCreateSequence(true);

        AttributeSequence modelAttributeSequence = modelAttribute.getAttributeSequence();

        // For numeric columns the current maximum is used. For example, with a start value of 1
        // and a maximum of 41, 42 is greater than 1, so the current value becomes 41 and the
        // column's sequence starts at 42. With a maximum below the start value nothing is changed.
        if (isSuitableAsAutoNumber(databaseAttribute)) {
            Long dbValue = getMaxNumberValue(databaseAttribute);
            if (dbValue != null && dbValue + 1 > modelAttributeSequence.getStartValue()) {
                modelAttributeSequence.setCurrentDbValue(dbValue);
                setCurrentValueOnSequence(columnChangeInfo, dbValue, true);
            }
        } else {
            // For other column types the row count of the ID column is used instead of a maximum.
            String idColumnName = datastore.getMapper().getColumnName(databaseEntity.guid(), databaseEntity.entityName(), ConnectionBusConstants.ID);
            Long dbValue = getAggregateNumberValue(databaseEntity.tableName(), idColumnName, AggregateFunction.COUNT);
            if (dbValue != null && dbValue > 0) {
                // The count is masked to its low 48 bits and shifted by the start value. For
                // example, 10 rows with a start value of 1 give a current value of 10; here the
                // start value is not changed.
                Long currentValue = (dbValue & 0xFFFFFFFFFFFFL) + (modelAttributeSequence.getStartValue() - 1);
                modelAttributeSequence.setCurrentDbValue(currentValue);
                setCurrentValueOnSequence(columnChangeInfo, currentValue, false);
            }
        }

        updater.addCreateSequenceCommands(tableChangeInfo.getSystemTableUpdates(), modelAttributeSequence);
    }

    /**
     * Accepts Long, Integer and Float, and Decimal only with fewer than 19 integer digits, which
     * always fit in a Java long whose maximum has 19 digits. For example precision 20 and scale 2
     * give 18 digits and qualify, precision 19 and scale 0 does not.
     */
    protected boolean isSuitableAsAutoNumber(Attribute databaseAttribute) {
        MemberDataType type = databaseAttribute.getType();
        return isSameType(type, MemberDataType.Long.class) ||
               isSameType(type, MemberDataType.Integer.class) ||
               isSameType(type, MemberDataType.Float.class) ||
               (isSameType(type, MemberDataType.Decimal.class) && (databaseAttribute.getPrecision() - databaseAttribute.getScale()) < 19);
    }

    /**
     * Uses isInstance, so subclasses of the given data type also match.
     */
    private boolean isSameType(MemberDataType type, Class<? extends MemberDataType> dataType) {
        return dataType.isInstance(type);
    }

    /**
     * Writes into the Sequence of the column change record's model column, which must exist and
     * carry a sequence. With changeSequence the start value becomes value plus one, for example 41
     * gives a start value of 42.
     */
    private void setCurrentValueOnSequence(ColumnChangeInfo columnChangeInfo, Long value, boolean changeSequence) {
        Sequence sequence = columnChangeInfo.getModelColumn().getSequence();
        sequence.setCurrentDbValue(value);
        if (changeSequence) {
            sequence.setStartValue(value + 1);
        }
    }

    /**
     * Applies a changed start value only when it lies above every existing value; the sequence
     * update command is added whether or not the new value is accepted.
     */
    private void collectAttributeSequenceStartValueChanges(TableChangeInfo tableChangeInfo, MappingUpdater updater, Attribute modelAttribute, Attribute databaseAttribute, ColumnChangeInfo columnChangeInfo) {
        if (modelAttribute.getAttributeSequence().getStartValue() != databaseAttribute.getAttributeSequence().getStartValue()) {
            // Start value is changed, check max id (new start value must be greater than max id)
            Long maxValue = getMaxNumberValue(databaseAttribute);
            // Null means the query returned no row. For example, with a maximum of 41 a new start
            // value of 100 passes because 42 is less than 100, while a new start value of 30 is
            // not applied.
            if (maxValue == null || maxValue + 1 < modelAttribute.getAttributeSequence().getStartValue()) {
                // The max id is okay, update the start value
                columnChangeInfo.setAlterSequenceStartValue(true);
                // The current value is set one below the new start value, for example 99 for a
                // start value of 100.
                modelAttribute.getAttributeSequence().setCurrentDbValue(modelAttribute.getAttributeSequence().getStartValue() - 1);
                updater.addUpdateSequenceCurrentValueCommands(tableChangeInfo.getSystemTableUpdates(), modelAttribute.getAttributeSequence());
            }
            updater.addUpdateSequenceCommands(tableChangeInfo.getSystemTableUpdates(), modelAttribute.getAttributeSequence());
        }
    }

    /**
     * Records a column rename, with a random temporary column name when the new name already
     * exists in the database table, and the matching sequence rename for auto-number attributes
     * whose sequence name changed.
     */
    private void collectAttributeRenameInfo(TableChangeInfo tableChangeInfo, MappingUpdater updater, MappingModel databaseMappingModel, Attribute modelAttribute, Attribute databaseAttribute, ColumnChangeInfo columnChangeInfo) {
        if (columnNameOccursInTable(modelAttribute.getColumnName(), tableChangeInfo.getDbTable())) {
            String tempName = StringUtils.remove(RandomUuid.weakUuid().toString(), '-');
            columnChangeInfo.setTemporaryName(getMapper().getDatabaseName(tempName, 0));
        }
        columnChangeInfo.setAlterColumnName(true);
        if (modelAttribute.isAutoNumber() && databaseAttribute.isAutoNumber() &&
            !modelAttribute.getAttributeSequence().getName().equals(databaseAttribute.getAttributeSequence().getName())) {
            columnChangeInfo.setAlterSequenceName(true);
            // A temporary column name forces a temporary sequence name as well, as does a sequence
            // name already taken in databaseMappingModel.
            if (columnChangeInfo.getTemporaryName() != null ||
                sequenceNameOccursInModel(modelAttribute.getAttributeSequence().getName(), databaseMappingModel)) {
                String tempName = StringUtils.remove(RandomUuid.weakUuid().toString(), '-');
                columnChangeInfo.setTemporarySequenceName(getMapper().getDatabaseName(tempName, 0));
            }
            updater.addUpdateSequenceNameCommands(tableChangeInfo.getSystemTableUpdates(), modelAttribute.getAttributeSequence());
        }
    }

    /**
     * Marks a new column on an existing table and, for auto-number attributes, seeds the sequence
     * from the number of rows already in the table.
     */
    private void collectAttributeCreateInfo(Entity databaseEntity, TableChangeInfo tableChangeInfo, MappingUpdater updater, Attribute modelAttribute, ColumnChangeInfo columnChangeInfo) {
        columnChangeInfo.setCreateColumn(true);

        if (modelAttribute.isAutoNumber()) {
            String idColumnName = datastore.getMapper().getColumnName(databaseEntity.guid(), databaseEntity.entityName(), ConnectionBusConstants.ID);
            Long dbValue = getAggregateNumberValue(databaseEntity.tableName(), idColumnName, AggregateFunction.COUNT);
            if (dbValue != null && dbValue > 0) {
                AttributeSequence modelAttributeSequence = modelAttribute.getAttributeSequence();
                // For example, 5 existing rows and a start value of 1 give a current value of 5.
                // An empty table leaves the sequence untouched.
                Long currentValue = dbValue + (modelAttributeSequence.getStartValue() - 1);
                modelAttributeSequence.setCurrentDbValue(currentValue);
                setCurrentValueOnSequence(columnChangeInfo, currentValue, false);
            }
        }

        updater.addCreateAttributeCommands(tableChangeInfo.getSystemTableUpdates(), modelAttribute);
    }

    /**
     * MAX over the attribute's column in the table of the entity it belongs to.
     */
    private Long getMaxNumberValue(Attribute modelAttribute) {
        return getAggregateNumberValue(modelAttribute.getEntity().tableName(), modelAttribute.getColumnName(), AggregateFunction.MAX);
    }

    /**
     * Renders a one-column aggregate query, for example MAX or COUNT over columnName in tableName,
     * with the datastore's query renderer and runs it on a fresh connection.
     */
    private Long getAggregateNumberValue(String tableName, String columnName, AggregateFunction aggregateFunction) {
        AggregateExpr maxIdColumn = new AggregateExpr(aggregateFunction, new SelectorLocation(columnName));
        FromClause dbTableLocation = new FromClause(new FromLocation(tableName));

        SelectQuery query = new SelectQuery();
        query.setSelectColumns(new SelectColumns(maxIdColumn));
        query.setFrom(dbTableLocation);
        QueryStringBuilder queryString = datastore.getQueryRenderer().render(query);

        Connection connection = null;
        try
        {
            Long dbValue = null;
            connection = datastore.getConnection();
            Statement statement = connection.createStatement();
            ResultSet results = statement.executeQuery(queryString.toString());
            // An aggregate query returns one row even for an empty table; getLong returns 0 for an
            // SQL NULL, so null is returned only when no row comes back.
            if (results.next()) {
                dbValue = results.getLong(1);
            }

            results.close();
            statement.close();
            return dbValue;
        }
        catch (SQLException e)
        {
            // SQL failures are rethrown unchecked with the rendered query text attached.
            throw new ConnectionBusRuntimeException("Failed to retrieve max auto number value when executing query: " + queryString.toString(), e);
        }
        finally
        {
            // The connection is closed in every case, and a failure while closing is ignored so it
            // cannot replace the result or the original exception.
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ignored) {}
            }
        }
    }

    /**
     * Collects creations and changes for an entity's parent associations. Simple ones become a
     * column on the entity's table; all others get their own change record keyed by the
     * association guid. databaseEntity is null for a new entity, so every association is then
     * treated as new.
     */
    private void collectAssociationUpdates(Entity modelEntity, Entity databaseEntity, MappingUpdater updater, MappingModel databaseMappingModel) {
        for (Association parentAssociation : modelEntity.getParentAssociations()) {
            Association databaseParentAssociation = (databaseEntity != null) ? databaseEntity.getParentAssociation(parentAssociation.guid()) : null;
            boolean concrete = parentAssociation.isConcrete();
            // A simple association that already exists with the same child entity needs no change.
            if (isSimpleAssociation(parentAssociation)) {
                if ((databaseParentAssociation != null) &&
                    databaseParentAssociation.childEntity().guid().equals(parentAssociation.childEntity().guid())) {
                    continue;
                }

                // For a new entity, databaseEntity is null and this returns the record stored
                // under the model entity's guid by collectDatabaseUpdates.
                TableChangeInfo tableChangeInfo = getOrCreateTableChangeInfo(databaseEntity, modelEntity);

                ColumnChangeInfo columnInfo = getOrCreateColumnChangeInfoByName(tableChangeInfo, Option.empty(), Option.apply(parentAssociation.childColumnName()));
                columnInfo.setCreateColumn(true);

                updater.addCreateAssociationCommands(tableChangeInfo.getSystemTableUpdates(), parentAssociation);
            } else {
                // Keyed by the database association's guid when present, otherwise by the model
                // guid; both are equal when the association was found by guid.
                TableChangeInfo tableChangeInfo = getOrCreateTableChangeInfo(databaseParentAssociation, parentAssociation, false);

                if ((databaseParentAssociation != null) &&
                    databaseParentAssociation.childEntity().guid().equals(parentAssociation.childEntity().guid())) {
                    // raiseEvent decides the update association command and drop decides whether
                    // all indices and constraints are rebuilt. A changed index name sets both;
                    // later renames reset drop to the concrete flag, so for a non-concrete
                    // association with a new name and a changed index name drop ends false.
                    boolean indexChanged = !Objects.equals(parentAssociation.indexName(), databaseParentAssociation.indexName());
                    boolean raiseEvent = indexChanged;
                    boolean drop = indexChanged;

                    // This value can be overwritten further down when the parent entity differs,
                    // so that step must stay after this one.
                    tableChangeInfo.dropTable_$eq(shouldRemoveAssociationTable(parentAssociation, databaseParentAssociation));

                    // An association rename renames its table, using a temporary name when the new
                    // table name is still held in databaseMappingModel.
                    if (!parentAssociation.associationName().equals(databaseParentAssociation.associationName())) {
                        if (tableNameOccursInModel(parentAssociation.tableName(), databaseMappingModel)) {
                            String tempName = StringUtils.remove(RandomUuid.weakUuid().toString(), '-');
                            tableChangeInfo.tempName_$eq(getMapper().getDatabaseName(tempName, 0));
                        }

                        tableChangeInfo.alterTableName_$eq(concrete);

                        raiseEvent = true;
                        drop = concrete;
                    }

                    // Parent column renames are recorded against the column objects of both
                    // tables, with a temporary name when the new name already exists in the
                    // database table.
                    if (!parentAssociation.parentColumnName().equals(databaseParentAssociation.parentColumnName())) {
                        Column modelColumn = tableChangeInfo.getModelTable().getColumn(parentAssociation.parentColumnName());
                        ColumnChangeInfo columnChangeInfo = tableChangeInfo.getOrCreateColumnChangeInfo(tableChangeInfo.getDbTable().getColumn(databaseParentAssociation.parentColumnName()), modelColumn);
                        if (columnNameOccursInTable(parentAssociation.parentColumnName(), tableChangeInfo.getDbTable())) {
                            String tempName = StringUtils.remove(RandomUuid.weakUuid().toString(), '-');
                            columnChangeInfo.setTemporaryName(getMapper().getDatabaseName(tempName, 0));
                        }

                        columnChangeInfo.setAlterColumnName(concrete);

                        raiseEvent = true;
                        drop = concrete;
                    }

                    // Same handling for the child column.
                    if (!parentAssociation.childColumnName().equals(databaseParentAssociation.childColumnName())) {
                        Column modelColumn = tableChangeInfo.getModelTable().getColumn(parentAssociation.childColumnName());
                        ColumnChangeInfo columnChangeInfo = tableChangeInfo.getOrCreateColumnChangeInfo(tableChangeInfo.getDbTable().getColumn(databaseParentAssociation.childColumnName()), modelColumn);
                        if (columnNameOccursInTable(parentAssociation.childColumnName(), tableChangeInfo.getDbTable())) {
                            String tempName = StringUtils.remove(RandomUuid.weakUuid().toString(), '-');
                            columnChangeInfo.setTemporaryName(getMapper().getDatabaseName(tempName, 0));
                        }
                        columnChangeInfo.setAlterColumnName(concrete);

                        raiseEvent = true;
                        drop = concrete;
                    }

                    // Within this branch the child entity guids already match, so this fires when
                    // the parent entity differs; a concrete table is then dropped and created
                    // again.
                    if (!parentAssociation.childEntity().guid().equals(databaseParentAssociation.childEntity().guid()) ||
                        !parentAssociation.parentEntity().guid().equals(databaseParentAssociation.parentEntity().guid())) {
                        raiseEvent = true;
                        tableChangeInfo.dropTable_$eq(concrete);
                        tableChangeInfo.createTable_$eq(concrete);
                    }

                    // A full rebuild removes every index of the database table, creates every
                    // index of the model table and recreates all unique and foreign key
                    // constraints.
                    if (drop) {
                        for (Index dbIndex : tableChangeInfo.getDbTable().getIndices()) {
                            tableChangeInfo.addIndexToRemove(dbIndex);
                        }
                        for (Index modelIndex : tableChangeInfo.getModelTable().getIndices()) {
                            tableChangeInfo.addIndexToCreate(modelIndex);
                        }

                        recreateAllAssociationUniqueConstraints(parentAssociation.uniqueConstraints(), databaseParentAssociation.uniqueConstraints(), tableChangeInfo, updater);

                        recreateAllAssociationForeignKeyConstraints(tableChangeInfo);
                    } else {
                        // Without a rebuild only new unique constraints are created, and any new
                        // foreign key constraint also triggers the update command.
                        collectUniqueConstraintCreates(parentAssociation.uniqueConstraints(), databaseParentAssociation.uniqueConstraints(), tableChangeInfo, updater);

                        if (collectForeignKeyConstraintCreates(tableChangeInfo)) {
                            raiseEvent = true;
                        }
                    }

                    if (raiseEvent) {
                        updater.addUpdateAssociationCommands(tableChangeInfo.getSystemTableUpdates(), parentAssociation);
                    }
                } else {
                    // Create concrete associations
                    tableChangeInfo.createTable_$eq(concrete);
                    // Missing associations, and those whose child entity differs (dropped by
                    // collectDatabaseRemovals under the same guid), are created here, with a table
                    // only when concrete.
                    updater.addCreateAssociationCommands(tableChangeInfo.getSystemTableUpdates(), parentAssociation);
                }
            }
        }
    }

    /**
     * Compares each model index with the database index of the same guid and schedules a remove
     * and create pair when name, column count, column order or sort direction differ. Indices only
     * on the database side are removed in collectDatabaseRemovals.
     */
    private void collectIndexUpdates(Entity modelEntity, Entity databaseEntity, TableChangeInfo tableChangeInfo, MappingUpdater updater) {
        for (EntityIndex modelIndex : modelEntity.getIndices()) {
            Option<EntityIndex> databaseIndex = databaseEntity.getIndex(modelIndex.getGuid());
            Index converterModelIndex = getRepresentationConverter().convertToIndex(tableChangeInfo.getModelTable(), modelIndex);
            if (databaseIndex.isEmpty()) {
                tableChangeInfo.addIndexToCreate(converterModelIndex);
                updater.addCreateIndexCommands(tableChangeInfo.getSystemTableUpdates(), modelIndex);
                continue;
            }

            boolean create = false;

            EntityIndex dbIndex = databaseIndex.get();
            Index converterDbIndex = getRepresentationConverter().convertToIndex(tableChangeInfo.getDbTable(), dbIndex);
            // Any name difference forces a rebuild, even when the columns are identical.
            if (!modelIndex.getName().equals(dbIndex.getName())) {
                tableChangeInfo.addIndexToRemove(converterDbIndex);
                tableChangeInfo.addIndexToCreate(converterModelIndex);
                create = true;
            } else if (modelIndex.getAttributes().size() != dbIndex.getAttributes().size()) {
                tableChangeInfo.addIndexToRemove(converterDbIndex);
                tableChangeInfo.addIndexToCreate(converterModelIndex);
                create = true;
            } else {
                // Sizes are equal here, so both iterators advance together. The comparison is
                // positional: for example (A asc, B asc) against (B asc, A asc) differs at the
                // first position and the index is rebuilt.
                Iterator<IndexAttribute> modelIndexAttributeIterator = modelIndex.getAttributes().iterator();
                Iterator<IndexAttribute> dbIndexAttributeIterator = dbIndex.getAttributes().iterator();
                while (modelIndexAttributeIterator.hasNext()) {
                    IndexAttribute modelIndexAttribute = modelIndexAttributeIterator.next();
                    IndexAttribute dbIndexColumn = dbIndexAttributeIterator.next();

                    if (!modelIndexAttribute.getIndexColumnGuid().equals(dbIndexColumn.getIndexColumnGuid()) ||
                        modelIndexAttribute.getSortDirection() != dbIndexColumn.getSortDirection()) {
                        tableChangeInfo.addIndexToRemove(converterDbIndex);
                        tableChangeInfo.addIndexToCreate(converterModelIndex);
                        create = true;
                    }
                }
            }

            // System table entries are updated by a drop followed by a create of the same model
            // index.
            if (create) {
                updater.addDropIndexCommands(tableChangeInfo.getSystemTableUpdates(), modelIndex);
                updater.addCreateIndexCommands(tableChangeInfo.getSystemTableUpdates(), modelIndex);
            }
        }
    }

    /**
     * Returns the change record for an entity, creating it on the first call. The key is the
     * database entity's guid when present, otherwise the model entity's; once stored, later calls
     * get the same record regardless of the tables they would have supplied.
     */
    private TableChangeInfo getOrCreateTableChangeInfo(Entity databaseEntity, Entity modelEntity) {
        UUID guid = databaseEntity != null ? databaseEntity.guid() : modelEntity.guid();
        TableChangeInfo tableChangeInfo = tableChanges().get(guid);
        if (tableChangeInfo == null) {
            Table dbTable = databaseEntity != null ? getTable(databaseEntity, TableType.DATABASE()) : null;
            Table modelTable = modelEntity != null ? getTable(modelEntity, TableType.MODEL()) : null;
            tableChangeInfo = new TableChangeInfo(dbTable, modelTable);
            tableChanges().put(guid, tableChangeInfo);
        }
        return tableChangeInfo;
    }

    /**
     * Same as the entity variant but for association tables; useParent only changes which cache
     * key getTable uses for the tables.
     */
    private TableChangeInfo getOrCreateTableChangeInfo(Association databaseAssociation, Association modelAssociation, boolean useParent) {
        UUID guid = databaseAssociation != null ? databaseAssociation.guid() : modelAssociation.guid();
        TableChangeInfo tableChangeInfo = tableChanges().get(guid);
        if (tableChangeInfo == null) {
            Table dbTable = databaseAssociation != null ? getTable(databaseAssociation, TableType.DATABASE(), useParent) : null;
            Table modelTable = modelAssociation != null ? getTable(modelAssociation, TableType.MODEL(), useParent) : null;
            tableChangeInfo = new TableChangeInfo(dbTable, modelTable);
            tableChanges().put(guid, tableChangeInfo);
        }
        return tableChangeInfo;
    }

    /**
     * Converts an entity to a Table once per side and guid; tableType selects the cache, and the
     * same converter serves both sides.
     */
    private Table getTable(Entity modelEntity, TableType tableType) {
        Table table = tableType == TableType.DATABASE() ? this.databaseTableMap.get(modelEntity.guid()) : this.modelTableMap.get(modelEntity.guid());
        if (table == null) {
            table = getRepresentationConverter().convertToTable(modelEntity);
            if (tableType == TableType.DATABASE()) {
                this.databaseTableMap.put(modelEntity.guid(), table);
            } else {
                this.modelTableMap.put(modelEntity.guid(), table);
            }
        }
        return table;
    }

    /**
     * With useParent the cache key is the parent entity's guid, so an already cached entity table
     * for that guid is returned; otherwise the association's own table is converted and stored
     * under that key.
     */
    private Table getTable(Association modelAssociation, TableType tableType, boolean useParent) {
        UUID guid = useParent ? modelAssociation.parentEntity().guid() : modelAssociation.guid();
        Table table = tableType == TableType.DATABASE() ? this.databaseTableMap.get(guid) : this.modelTableMap.get(guid);
        if (table == null) {
            table = getRepresentationConverter().convertToTable(modelAssociation);
            if (tableType == TableType.DATABASE()) {
                this.databaseTableMap.put(guid, table);
            } else {
                this.modelTableMap.put(guid, table);
            }
        }

        return table;
    }
}
