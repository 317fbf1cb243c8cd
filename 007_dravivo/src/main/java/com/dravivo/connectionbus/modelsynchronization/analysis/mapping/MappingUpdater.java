/*
 * Builds SQL commands that keep the mapping metadata tables in step with model changes: entity,
 * entity identifier, attribute, sequence, index, index column, association and version rows. Each
 * method assembles an OQL query tree, usually keyed on a guid string in a where clause. It renders
 * that tree with the IOqlRenderer and appends the result as a SqlCommandImpl to a list the caller
 * supplies. Nothing is executed here, so the order of appends is the only ordering this class
 * controls. Table and column names all come from MappingConstants. Drop methods fan out into
 * further deletes for dependent rows such as sequences, indices and unique constraints.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.Version;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer;
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.analysis.SortDirection;
import com.dravivo.connectionbus.retrieve.query.oql.DeleteQuery;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.InsertQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.ValueSequence;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import scala.collection.JavaConverters;

/**
 * Every public add method mutates the passed list in place and returns nothing, so one list can
 * collect commands across many calls; only updatePreanalysisVersionCommands creates its own list.
 */
public class MappingUpdater extends MappingUpdaterBase {

  // Members
  // -------

  private IOqlRenderer queryRenderer;
  /**
   * Kept here as well as in the superclass so this class can build table and column selectors
   * without going through the base; both fields are set once in the constructor and never
   * reassigned.
   */
  private MappingConstants mc;

  // Construction
  // ------------

  protected MappingUpdater(MappingConstants mappingConstants, IOqlRenderer queryRenderer) {
    // The same constants and renderer are handed to the base first, so inherited and local command
    // builders resolve names and render SQL identically.
    super(mappingConstants, queryRenderer);
    this.mc = mappingConstants;
    this.queryRenderer = queryRenderer;
  }

  /**
   * Derives the mapping constants from the data store's mapper and reuses the store's own
   * renderer, so the SQL dialect matches the target JDBC store.
   */
  public MappingUpdater(JdbcDataStore context) {
    this(new MappingConstants(context.getMapper()), context.getQueryRenderer());
  }

  // Operations
  // ----------

  public void addUpdateEntityCommands(List<SQLCommand> commands, Entity entity) {
    // The update targets the entity mapping table and overwrites name, table name, superentity id
    // and both remote flags; the entity id itself is never changed because it is the where key.
    FromLocation from = new FromLocation(mc.getEntity());
    UpdateQuery query = new UpdateQuery(from);
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getEntityEntityName()), ValueUnknown.getInstanceWithValue(entity.entityName())));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getEntityTableName()), ValueUnknown.getInstanceWithValue(entity.tableName())));
    // Objects.toString with a null default keeps a missing superentity guid as a real null, not
    // the text "null"; an entity without a superentity therefore gets a null superentity id
    // column.
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getEntitySuperentityId()), ValueUnknown.getInstanceWithValue(Objects.toString(entity.superEntityGuid(), null))));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getEntityIsRemote()), ValueUnknown.getInstanceWithValue(entity.isRemote())));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getEntityHasRemotePrimaryKey()), ValueUnknown.getInstanceWithValue(entity.hasRemotePrimaryKey())));

    // build where clause
    WhereClause whereClause = new WhereClause();
    // A single equality term restricts the update to the row whose id equals the entity guid
    // string; without it every entity row would be overwritten.
    WhereTerm whereTerm = new WhereTerm();
    whereTerm.setLeftElementField(new SelectorLocation(mc.getEntityId()));
    whereTerm.setRightElementField(ValueUnknown.getInstanceWithValue(entity.guid().toString()));
    whereClause.addItem(whereTerm);
    query.setWhereClause(whereClause);

    // The query is rendered to SQL immediately, so later changes to the entity object do not
    // affect the queued command.
    commands.add(new SqlCommandImpl(queryRenderer.render(query)));
  }

  /**
   * Deletes the entity row first and then queues deletes for everything keyed on that entity:
   * identifier, sequences, remote primary key attributes, attributes, indices and unique
   * constraints.
   */
  public void addDropEntityCommands(List<SQLCommand> commands, Entity entity) {
    // delete entity
    DeleteQuery del = new DeleteQuery();
    del.setLocation(new FromLocation(mc.getEntity()));
    WhereClause whereClause = new WhereClause();
    WhereTerm whereTerm = new WhereTerm();
    whereTerm.setLeftElementField(new SelectorLocation(mc.getEntityId()));
    whereTerm.setRightElementField(ValueUnknown.getInstanceWithValue(entity.guid().toString()));
    whereClause.addItem(whereTerm);
    del.setWhereClause(whereClause);
    commands.add(new SqlCommandImpl(queryRenderer.render(del)));

    // delete entity identifiers, indices, index-columns, sequences ...
    addDropEntityIdentifierCommand(commands, entity);
    // The sequence delete uses a subquery over the attribute table filtered by this entity, so it
    // must run while the entity's attribute rows still exist; it is queued ahead of the attribute
    // drop for that reason.
    addDropSequencesCommand(commands, entity);
    addDropRemotePrimaryKeyAttributesCommand(commands, entity);
    addDropAttributesCommand(commands, entity);
    // Index and index column deletes are built from the in-memory entity's index list, not from
    // what is stored, so indices unknown to the entity object are not removed.
    addDropIndicesCommand(commands, entity);

    // The unique constraint list is a Scala collection and is wrapped as a Java iterable for the
    // loop; each constraint contributes its own drop commands, and an empty list adds none.
    for (EntityUniqueConstraint uq : JavaConverters.asJavaIterableConverter(entity.uniqueConstraintsList()).asJava()) {
      addDropUniqueConstraintCommands(commands, uq);
    }
  }

  /**
   * The identifier table is keyed by the entity guid itself, so a single equality delete removes
   * the identifier row belonging to this entity.
   */
  private void addDropEntityIdentifierCommand(List<SQLCommand> commands, Entity entity) {
    DeleteQuery query = new DeleteQuery();
    query.setLocation(new FromLocation(mc.getEntityIdentifier()));
    // The fluent setters return their receiver, which lets the where clause and term be built
    // inline; the result is the same single equality term the other methods build step by step.
    query.setWhereClause(new WhereClause().addItem(
            new WhereTerm().setLeftElementField(new SelectorLocation(mc.getEntityIdentifierId())).setRightElementField(ValueUnknown.getInstanceWithValue(entity.guid().toString()))
    ));

    commands.add(new SqlCommandImpl(queryRenderer.render(query)));
  }

  private void addDropIndicesCommand(List<SQLCommand> commands, Entity entity) {
    // With no indices, neither the index delete nor the index column delete is queued, so an
    // entity without indices adds no index-related commands.
    if(entity.getIndices().size() < 1) {
      return;
    }

    DeleteQuery del = new DeleteQuery();
    del.setLocation(new FromLocation(mc.getIndex()));

    // build where clause
    WhereClause whereClause = new WhereClause();
    WhereTerm whereTerm = new WhereTerm();
    // Index rows store the owning entity guid in their table id column, so this one delete removes
    // every index of the entity at once.
    whereTerm.setLeftElementField(new SelectorLocation(mc.getIndexTableId()));
    whereTerm.setRightElementField(ValueUnknown.getInstanceWithValue(entity.guid().toString()));
    whereClause.addItem(whereTerm);
    del.setWhereClause(whereClause);

    commands.add(new SqlCommandImpl(queryRenderer.render(del)));
    // Index columns are removed with a separate IN-list delete over the entity's index guids,
    // because index column rows reference the index id rather than the entity.
    addDropIndexColumnCommands(commands, entity);
  }

  // Attribute
  // ---------

  public void addDropAttributeCommands(List<SQLCommand> commands, Attribute attribute) {
    // delete sequence
    addDropSequencesCommand(commands, attribute);

    // delete attribute
    DeleteQuery del = new DeleteQuery();
    // The attribute row is removed by its own guid; any sequence row for it was already queued for
    // deletion just before.
    del.setLocation(new FromLocation(mc.attribute().tableName()));

    // build where clause
    WhereClause whereClause = new WhereClause();
    WhereTerm whereTerm = new WhereTerm();
    whereTerm.setLeftElementField(new SelectorLocation(mc.attribute().columns().id()));
    whereTerm.setRightElementField(ValueUnknown.getInstanceWithValue(attribute.getGuid().toString()));
    whereClause.addItem(whereTerm);
    del.setWhereClause(whereClause);
    commands.add(new SqlCommandImpl(queryRenderer.render(del)));

    // delete - if applicable - sequences
    if (attribute.isAutoNumber()) {
      // For an auto-number attribute a further delete is appended, keyed on the guid of the
      // attribute that owns the attribute sequence.
      addDropSequenceCommands(commands, attribute.getAttributeSequence());
    }
  }

  private void addDropSequencesCommand(List<SQLCommand> commands, Attribute attribute) {
    // An attribute without a sequence object adds no command, so callers may pass any attribute.
    if(attribute.getAttributeSequence() == null) {
      return;
    }

    DeleteQuery del = new DeleteQuery();
    del.setLocation(new FromLocation(mc.getSequence()));

    // build where clause
    WhereClause whereClause = new WhereClause();
    WhereTerm whereTerm = new WhereTerm();
    // Sequence rows reference their attribute through the sequence attribute id column, which is
    // matched against the attribute guid.
    whereTerm.setLeftElementField(new SelectorLocation(mc.getSequenceAttributeId()));
    whereTerm.setRightElementField(ValueUnknown.getInstanceWithValue(attribute.getGuid().toString()));
    whereClause.addItem(whereTerm);
    del.setWhereClause(whereClause);
    commands.add(new SqlCommandImpl(queryRenderer.render(del)));
  }

  private void addDropSequencesCommand(List<SQLCommand> commands, Entity entity) {
    // delete sequences of the entity's attributes
    DeleteQuery delete = new DeleteQuery();
    delete.setLocation(new FromLocation(mc.getSequence()));

    // build where clause
    SelectQuery subQuery = new SelectQuery();
    subQuery.setSelectColumns(new SelectColumns(new SelectorLocation(mc.attribute().columns().id())));
    subQuery.setFrom(new FromClause(new FromLocation(mc.attribute().tableName())));
    WhereClause subWhereClause = new WhereClause();
    WhereTerm subWhereTerm = new WhereTerm();
    subWhereTerm.setLeftElementField(new SelectorLocation(mc.attribute().columns().entityId()));
    subWhereTerm.setRightElementField(ValueUnknown.getInstanceWithValue(entity.guid().toString()));
    subWhereClause.addItem(subWhereTerm);
    subQuery.setWhere(subWhereClause);

    // The rendered shape is DELETE FROM sequence WHERE attributeId IN (SELECT id FROM attribute
    // WHERE entityId = guid), which removes the sequences of all the entity's attributes in one
    // statement.
    WhereTerm whereTerm = new WhereTerm();
    // The operator must be IN because the subquery can return many attribute ids; an entity with
    // no attributes yields an empty subquery and deletes nothing.
    whereTerm.setWhereTermOperatorType(WhereTerm.WhereTermOperatorType.IN);
    whereTerm.setLeftElementField(new SelectorLocation(mc.getSequenceAttributeId()));
    whereTerm.setRightElementField(new SubQuery(subQuery));
    WhereClause whereClause = new WhereClause();
    whereClause.addItem(whereTerm);

    delete.setWhereClause(whereClause);
    commands.add(new SqlCommandImpl(queryRenderer.render(delete)));
  }


  // Index
  // -----

  @Override
  public void addCreateIndexCommands(List<SQLCommand> commands, EntityIndex entityIndex) {
    // Inserts the index row with its own guid, the owning entity guid as the table id, and the
    // index name.
    InsertQuery query = new InsertQuery();
    query.setLocation(new FromLocation(mc.getIndex()));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getIndexId()), ValueUnknown.getInstanceWithValue(entityIndex.getGuid().toString())));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getIndexTableId()), ValueUnknown.getInstanceWithValue(entityIndex.getEntityGuid().toString())));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getIndexIndexName()), ValueUnknown.getInstanceWithValue(entityIndex.getName())));

    commands.add(new SqlCommandImpl(queryRenderer.render(query)));
    // Column rows are queued after the index row so they are inserted only once the index row they
    // reference already exists.
    addCreateIndexColumnCommands(commands, entityIndex);
  }

  public void addDropIndexCommands(List<SQLCommand> commands, EntityIndex entityIndex) {
    // delete index
    DeleteQuery query = new DeleteQuery();
    query.setLocation(new FromLocation(mc.getIndex()));

    // build where clause
    WhereClause whereClause = new WhereClause();
    WhereTerm whereTerm = new WhereTerm();
    whereTerm.setLeftElementField(new SelectorLocation(mc.getIndexId()));
    whereTerm.setRightElementField(ValueUnknown.getInstanceWithValue(entityIndex.getGuid().toString()));
    whereClause.addItem(whereTerm);
    query.setWhereClause(whereClause);
    commands.add(new SqlCommandImpl(queryRenderer.render(query)));
    addDropIndexColumnCommands(commands, entityIndex);
  }

  // Index column
  // ------------

  private void addCreateIndexColumnCommands(List<SQLCommand> commands, EntityIndex entityIndex) {
    Collection<IndexAttribute> attributes = entityIndex.getAttributes();

    // The ordinal follows the collection's iteration order starting at zero; attributes [a DESC, b
    // ASC] give a ordinal 0 with sort order true and b ordinal 1 with sort order false.
    int sequence = 0;
    for(IndexAttribute attr : attributes) {
      InsertQuery query = new InsertQuery();
      query.setLocation(new FromLocation(mc.getIndexColumn()));
      query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getIndexColumnIndexId()), ValueUnknown.getInstanceWithValue(entityIndex.getGuid().toString())));
      query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getIndexColumnColumnId()), ValueUnknown.getInstanceWithValue(attr.getIndexColumnGuid().toString())));
      // The sort-order column stores true for any direction other than ascending, so it acts as a
      // descending flag.
      query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getIndexColumnSortOrder()), ValueUnknown.getInstanceWithValue(attr.getSortDirection() != SortDirection.ASC())));
      // The ordinal is written before the increment, so the first column gets 0 rather than 1.
      query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getIndexColumnOrdinal()), ValueUnknown.getInstanceWithValue(sequence)));
      commands.add(new SqlCommandImpl(queryRenderer.render(query)));
      sequence++;
    }
  }

  /**
   * Removes the index column rows for all of an entity's indices with one statement using an IN
   * list of index guids.
   */
  private void addDropIndexColumnCommands(List<SQLCommand> commands, Entity entity) {
    // WHERE IN (entityIndexGuid, ...)
    Collection<EntityIndex> entityIndices = entity.getIndices();
    // The guard skips the delete when the entity has no indices, so no IN clause with an empty
    // value list is ever rendered.
    if(entityIndices.size() > 0) {
      ValueSequence seq = new ValueSequence();
      for(EntityIndex ei : entityIndices) {
        seq.addValue(ValueUnknown.getInstanceWithValue(ei.getGuid().toString()));
      }

        // delete index column
      DeleteQuery query = new DeleteQuery();
      query.setLocation(new FromLocation(mc.getIndexColumn()));
      WhereTerm whereTerm = new WhereTerm();
      whereTerm.setWhereTermOperatorType(WhereTerm.WhereTermOperatorType.IN);
      whereTerm.setLeftElementField(new SelectorLocation(mc.getIndexColumnIndexId()));
      whereTerm.setRightElementField(seq);
      WhereClause whereClause = new WhereClause();
      whereClause.addItem(whereTerm);
      query.setWhereClause(whereClause);
      commands.add(new SqlCommandImpl(queryRenderer.render(query)));
    }
  }

  /**
   * Removes the column rows of a single index by its guid; used both when an index is dropped and
   * from addDropIndexCommands after the index row delete.
   */
  private void addDropIndexColumnCommands(List<SQLCommand> commands, EntityIndex entityIndex) {
    ValueUnknown vEntity = ValueUnknown.getInstanceWithValue(entityIndex.getGuid().toString());

    // delete index column
    DeleteQuery query = new DeleteQuery();
    query.setLocation(new FromLocation(mc.getIndexColumn()));
    WhereClause whereClause = new WhereClause();
    WhereTerm whereTerm = new WhereTerm();
    whereTerm.setLeftElementField(new SelectorLocation(mc.getIndexColumnIndexId()));
    whereTerm.setRightElementField(vEntity);
    whereClause.addItem(whereTerm);
    query.setWhereClause(whereClause);
    commands.add(new SqlCommandImpl(queryRenderer.render(query)));
  }

  /**
   * The seven columns from id to child column name are always written; the four later ones are
   * added only when a value exists, leaving those columns to the table's defaults otherwise.
   */
  public void addCreateAssociationCommands(List<SQLCommand> commands, Association assoc) {
    InsertQuery query = new InsertQuery();
    query.setLocation(new FromLocation(mc.getAssociation()));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationId()), ValueUnknown.getInstanceWithValue(assoc.guid().toString())));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationAssociationName()), ValueUnknown.getInstanceWithValue(assoc.associationName())));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationTableName()), ValueUnknown.getInstanceWithValue(assoc.tableName())));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationParentEntityId()), ValueUnknown.getInstanceWithValue(assoc.parentEntity().guid().toString())));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationChildEntityId()), ValueUnknown.getInstanceWithValue(assoc.childEntity().guid().toString())));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationParentColumnName()), ValueUnknown.getInstanceWithValue(assoc.parentColumnName())));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationChildColumnName()), ValueUnknown.getInstanceWithValue(assoc.childColumnName())));

    // The primary key index name and index name are checked for null, while the foreign key
    // constraint names are Scala options tested with isDefined and unwrapped with get.
    if (assoc.pkIndexName() != null) {
      query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationPkIndexName()), ValueUnknown.getInstanceWithValue(assoc.pkIndexName())));
    }

    if (assoc.indexName() != null) {
      query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationIndexName()),  ValueUnknown.getInstanceWithValue(assoc.indexName())));
    }
    if (assoc.parentFkcName().isDefined()) {
      query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationParentFkcName()),  ValueUnknown.getInstanceWithValue(assoc.parentFkcName().get())));
    }
    if (assoc.childFkcName().isDefined()) {
      query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationChildFkcName()), ValueUnknown.getInstanceWithValue(assoc.childFkcName().get())));
    }

    commands.add(new SqlCommandImpl(queryRenderer.render(query)));

    // Unique constraint rows are queued after the association insert, one set of create commands
    // per constraint; an empty list adds nothing.
    for (AssociationUniqueConstraint uq : JavaConverters.asJavaIterableConverter(assoc.uniqueConstraintsList()).asJava()) {
      addCreateUniqueConstraintCommands(commands, uq);
    }
  }

  /**
   * Unlike the insert path, every column is set with no presence checks, so a null index name
   * overwrites a stored value; the association id is not updated because it is the where key.
   */
  public void addUpdateAssociationCommands(List<SQLCommand> commands, Association assoc) {
    FromLocation from = new FromLocation(mc.getAssociation());
    UpdateQuery query = new UpdateQuery(from);
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationAssociationName()), ValueUnknown.getInstanceWithValue(assoc.associationName())));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationTableName()), ValueUnknown.getInstanceWithValue(assoc.tableName())));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationParentEntityId()), ValueUnknown.getInstanceWithValue(assoc.parentEntity().guid().toString())));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationChildEntityId()), ValueUnknown.getInstanceWithValue(assoc.childEntity().guid().toString())));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationParentColumnName()), ValueUnknown.getInstanceWithValue(assoc.parentColumnName())));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationChildColumnName()), ValueUnknown.getInstanceWithValue(assoc.childColumnName())));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationPkIndexName()), ValueUnknown.getInstanceWithValue(assoc.pkIndexName())));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationIndexName()), ValueUnknown.getInstanceWithValue(assoc.indexName())));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationParentFkcName()), ValueUnknown.getInstanceWithValue(assoc.getParentFkcName())));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationChildFkcName()), ValueUnknown.getInstanceWithValue(assoc.getChildFkcName())));

    // build where clause
    WhereClause whereClause = new WhereClause();
    WhereTerm whereTerm = new WhereTerm();
    whereTerm.setLeftElementField(new SelectorLocation(mc.getAssociationId()));
    // The equality term on the association id limits the update to this association's row.
    whereTerm.setRightElementField(ValueUnknown.getInstanceWithValue(assoc.guid().toString()));
    whereClause.addItem(whereTerm);
    query.setWhereClause(whereClause);
    commands.add(new SqlCommandImpl(queryRenderer.render(query)));
  }

  /**
   * Deletes the association row by guid and then drops each of its unique constraints in list
   * order.
   */
  public void addDropAssociationCommands(List<SQLCommand> commands, Association assoc) {
    // delete association
    DeleteQuery query = new DeleteQuery();
    query.setLocation(new FromLocation(mc.getAssociation()));

    // build where clause
    WhereClause whereClause = new WhereClause();
    WhereTerm whereTerm = new WhereTerm();
    whereTerm.setLeftElementField(new SelectorLocation(mc.getAssociationId()));
    whereTerm.setRightElementField(ValueUnknown.getInstanceWithValue(assoc.guid().toString()));
    whereClause.addItem(whereTerm);
    query.setWhereClause(whereClause);
    commands.add(new SqlCommandImpl(queryRenderer.render(query)));

    for (AssociationUniqueConstraint uq : JavaConverters.asJavaIterableConverter(assoc.uniqueConstraintsList()).asJava()) {
      addDropUniqueConstraintCommands(commands, uq);
    }
  }

  /**
   * Inserts a sequence row linked to its attribute by the attribute guid, with name, start value
   * and current value.
   */
  @Override
  public void addCreateSequenceCommands(List<SQLCommand> commands, AttributeSequence seq) {
    InsertQuery query = new InsertQuery();
    query.setLocation(new FromLocation(mc.getSequence()));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getSequenceAttributeId()), ValueUnknown.getInstanceWithValue(seq.getAttribute().getGuid().toString())));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getSequenceName()), ValueUnknown.getInstanceWithValue(seq.getName())));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getSequenceStartValue()), ValueUnknown.getInstanceWithValue(seq.getStartValue())));
    // A missing database current value is stored as 0L, so a new sequence with no value read back
    // from the database starts its current value column at zero.
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getSequenceCurrentValue()), ValueUnknown.getInstanceWithValue(seq.getCurrentDbValue() == null ? 0L : seq.getCurrentDbValue())));

    commands.add(new SqlCommandImpl(queryRenderer.render(query)));
  }

  /**
   * Changes only name and start value; the current value column is left as stored so an in-use
   * counter is not reset.
   */
  public void addUpdateSequenceCommands(List<SQLCommand> commands, AttributeSequence seq) {
    FromLocation from = new FromLocation(mc.getSequence());
    UpdateQuery query = new UpdateQuery(from);
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getSequenceName()), ValueUnknown.getInstanceWithValue(seq.getName())));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getSequenceStartValue()), ValueUnknown.getInstanceWithValue(seq.getStartValue())));

    // build where clause
    WhereClause whereClause = new WhereClause();
    WhereTerm whereTerm = new WhereTerm();
    whereTerm.setLeftElementField(new SelectorLocation(mc.getSequenceAttributeId()));
    whereTerm.setRightElementField(ValueUnknown.getInstanceWithValue(seq.getAttribute().getGuid().toString()));
    whereClause.addItem(whereTerm);
    query.setWhereClause(whereClause);
    commands.add(new SqlCommandImpl(queryRenderer.render(query)));
  }

  /**
   * Writes only the current value, again mapping a null database value to 0L; name and start value
   * stay untouched.
   */
  public void addUpdateSequenceCurrentValueCommands(List<SQLCommand> commands, AttributeSequence seq) {
    FromLocation from = new FromLocation(mc.getSequence());
    UpdateQuery query = new UpdateQuery(from);
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getSequenceCurrentValue()), ValueUnknown.getInstanceWithValue(seq.getCurrentDbValue() == null ? 0L : seq.getCurrentDbValue())));

    // build where clause
    WhereClause whereClause = new WhereClause();
    WhereTerm whereTerm = new WhereTerm();
    whereTerm.setLeftElementField(new SelectorLocation(mc.getSequenceAttributeId()));
    whereTerm.setRightElementField(ValueUnknown.getInstanceWithValue(seq.getAttribute().getGuid().toString()));
    whereClause.addItem(whereTerm);
    query.setWhereClause(whereClause);
    commands.add(new SqlCommandImpl(queryRenderer.render(query)));
  }

  /**
   * Renames the sequence row found by its attribute guid; all other columns stay as they are.
   */
  public void addUpdateSequenceNameCommands(List<SQLCommand> commands, AttributeSequence seq) {
    FromLocation from = new FromLocation(mc.getSequence());
    UpdateQuery query = new UpdateQuery(from);
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getSequenceName()), ValueUnknown.getInstanceWithValue(seq.getName())));

    // build where clause
    WhereClause whereClause = new WhereClause();
    WhereTerm whereTerm = new WhereTerm();
    whereTerm.setLeftElementField(new SelectorLocation(mc.getSequenceAttributeId()));
    whereTerm.setRightElementField(ValueUnknown.getInstanceWithValue(seq.getAttribute().getGuid().toString()));
    whereClause.addItem(whereTerm);
    query.setWhereClause(whereClause);
    commands.add(new SqlCommandImpl(queryRenderer.render(query)));
  }

  /**
   * Sequence rows are located by attribute guid, not by sequence name, so a renamed sequence is
   * still found.
   */
  public void addDropSequenceCommands(List<SQLCommand> commands, AttributeSequence seq) {
    // delete sequence
    DeleteQuery query = new DeleteQuery();
    query.setLocation(new FromLocation(mc.getSequence()));

    // build where clause
    WhereClause whereClause = new WhereClause();
    WhereTerm whereTerm = new WhereTerm();
    whereTerm.setLeftElementField(new SelectorLocation(mc.getSequenceAttributeId()));
    whereTerm.setRightElementField(ValueUnknown.getInstanceWithValue(seq.getAttribute().getGuid().toString()));
    whereClause.addItem(whereTerm);
    query.setWhereClause(whereClause);
    commands.add(new SqlCommandImpl(queryRenderer.render(query)));
  }


  /**
   * Insert the current version into the version table
   */
  public void addInsertVersionCommands(List<SQLCommand> commands, Version version, Date date, Version previousAnalysisStoredVersion) {
    // Records the new version string, the sync time and the pre-analysis migration version;
    // previousAnalysisStoredVersion must be non-null because toString is called on it.
    InsertQuery query = new InsertQuery();
    query.setLocation(new FromLocation(mc.getVersion()));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getVersionVersionnumber()), ValueUnknown.getInstanceWithValue(version.toString())));
    // The Date is converted through its epoch milliseconds into a java.sql.Timestamp, a JDBC
    // timestamp type that keeps the time of day.
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getVersionLastsyncdate()), ValueUnknown.getInstanceWithValue(new java.sql.Timestamp(date.getTime()))));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getVersionPreAnalysisMigrationVersionNumber()), ValueUnknown.getInstanceWithValue(previousAnalysisStoredVersion.toString())));

    commands.add(new SqlCommandImpl(queryRenderer.render(query)));
  }

  /**
   * Update the current version in the version table
   */
  public void addUpdateVersionCommands(List<SQLCommand> commands, Version version, Date date) {
    // No where clause is set, so the rendered update applies to every row in the version table.
    UpdateQuery query = new UpdateQuery(new FromLocation(mc.getVersion()));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getVersionVersionnumber()), ValueUnknown.getInstanceWithValue(version.toString())));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getVersionLastsyncdate()), ValueUnknown.getInstanceWithValue(new java.sql.Timestamp(date.getTime()))));
    commands.add(new SqlCommandImpl(queryRenderer.render(query)));
  }

  public void addUpdatePreanalysisVersionCommands(List<SQLCommand> commands, Version version) {
    // Like the version update, this has no where clause and rewrites the pre-analysis version
    // column on every version row.
    UpdateQuery query = new UpdateQuery(new FromLocation(mc.getVersion()));
    query.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getVersionPreAnalysisMigrationVersionNumber()), ValueUnknown.getInstanceWithValue(version.toString())));
    commands.add(new SqlCommandImpl(queryRenderer.render(query)));
  }

  /**
   * Convenience wrapper that returns a fresh list holding exactly the one command from
   * addUpdatePreanalysisVersionCommands.
   */
  public List<SQLCommand> updatePreanalysisVersionCommands(Version version) {
    List<SQLCommand> commands = new ArrayList<>();
    addUpdatePreanalysisVersionCommands(commands, version);
    return commands;
  }
}
