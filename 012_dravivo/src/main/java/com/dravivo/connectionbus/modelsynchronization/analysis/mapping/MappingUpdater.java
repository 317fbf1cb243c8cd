/*
 * Turns model metadata for entities, attributes, indices, associations, sequences and the model
 * version into SQL commands against metadata tables whose table and column names all come from the
 * MappingConstants. Each public method builds an OQL insert, update or delete query, renders it at
 * once with the stored renderer and context, and appends the resulting SQLCommandImpl to the
 * caller's list, so nothing is executed here. Create and drop methods call private helpers for
 * dependent rows, and the position of each command in the list is the order in which the caller
 * will see them. The instance holds no per-call state, so one updater can fill several lists.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping;

import com.dravivo.connectionbus.Version;
import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOQLRenderer;
import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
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
import com.dravivo.connectionbus.retrieve.query.oql.Value;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.ValueSequence;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class MappingUpdater {
	/**
	 * Renders every query built here into an SQL string, always together with the context field.
	 */
	private IOQLRenderer queryRenderer;
	/**
	 * Source of every metadata table and column name used in the queries, so no name is written
	 * literally in this class.
	 */
	private MappingConstants mc;
	/**
	 * Passed to each render call and never reassigned.
	 */
	private final IContext context;
	
	/**
	 * Lets the context, the name constants and the renderer be supplied directly instead of taken
	 * from a data store.
	 */
	protected MappingUpdater(IContext context, MappingConstants mc, IOQLRenderer qr) {
		this.context = context;
		this.mc = mc;
		this.queryRenderer = qr;
	}
	
	/**
	 * Takes all three collaborators from the store: a new system context from the store's
	 * component, constants built from its mapper, and its query renderer.
	 */
	public MappingUpdater(JDBCDataStore instance) {
		this(instance.getComponent().createSystemContext(), new MappingConstants(instance.getMapper()), instance.getQueryRenderer());
	}
	
	/*
	 * C R E A T E
	 */
	public void addCreateEntityCommands(List<SQLCommand> commandlist, Entity entity) {
		// Appends the entity insert first, then one insert per attribute (each followed by a
		// sequence insert when it is auto-numbered), then one insert per index followed by its
		// column rows, so parent rows always come before the rows that point at them.
		InsertQuery iq = new InsertQuery();
		
		iq.setLocation(new FromLocation(mc.getEntity()));
		
		// The entity guid in string form is the key that later update and drop commands match on.
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getEntityId()), new ValueString(entity.getGuid().toString())));
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getEntityEntityName()),new ValueString(entity.getEntityName())));
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getEntityTableName()), new ValueString(entity.getTableName())));
		// The super entity column is left out of the insert when there is no super entity, whereas
		// the update method writes an explicit NULL in that case.
		if(entity.getSuperEntityGuid() != null) iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getEntitySuperentityId()), new ValueString(entity.getSuperEntityGuid().toString())));
		
		// Rendering happens here, so later changes to the entity object do not alter the command
		// already in the list.
		commandlist.add(new SQLCommandImpl(queryRenderer.render(context, iq)));
		
		for(Attribute attr : entity.getAttributes()) {
			addCreateAttributeCommands(commandlist, attr);
		}
		
		for(EntityIndex i : entity.getIndices()) {
			addCreateIndexCommands(commandlist, i);
		}
	}
	
	/**
	 * Rewrites the name, table name and super entity of the row matching the entity guid;
	 * attributes and indices are not touched and need their own update calls.
	 */
	public void addUpdateEntityCommands(List<SQLCommand> commandlist, Entity entity) {
		UpdateQuery uq = new UpdateQuery(new FromLocation(mc.getEntity()));
		uq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getEntityEntityName()),new ValueString(entity.getEntityName())));
		uq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getEntityTableName()), new ValueString(entity.getTableName())));
		// A null super entity becomes an explicit NULL, so removing the super entity is also
		// written to the table.
		uq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getEntitySuperentityId()), entity.getSuperEntityGuid() != null ? new ValueString(entity.getSuperEntityGuid().toString()) : ValueNull.getInstance()));
		WhereClause wc = new WhereClause();
		WhereTerm term = new WhereTerm();
		term.setLeftElementField(new SelectorLocation(mc.getEntityId()));
		term.setRightElementField(new ValueString(entity.getGuid().toString()));
		wc.addItem(term);
		uq.setWhereClause(wc);
		commandlist.add(new SQLCommandImpl(queryRenderer.render(context, uq)));
	}
	
	/*
	 * D R O P
	 */
	public void addDropEntityCommands(List<SQLCommand> commandlist, Entity entity) {
		// Order of the appended deletes: entity row, identifier row, sequences, attributes, then
		// indices with their columns. Sequences must come before attributes because their delete
		// selects attribute ids of this entity through a subquery; once the attribute rows are
		// gone that subquery would match nothing.
		DeleteQuery dq = new DeleteQuery();
		dq.setLocation(new FromLocation(mc.getEntity()));
		WhereClause wc1 = new WhereClause();
		WhereTerm term1 = new WhereTerm();
		term1.setLeftElementField(new SelectorLocation(mc.getEntityId()));
		term1.setRightElementField(new ValueString(entity.getGuid().toString()));
		wc1.addItem(term1);
		dq.setWhereClause(wc1);
		commandlist.add(new SQLCommandImpl(queryRenderer.render(context, dq)));
		addDropEntityIdentifierCommand(commandlist, entity);
		addDropSequencesCommand(commandlist, entity);
		addDropAttributesCommand(commandlist, entity);
		addDropIndicesCommand(commandlist, entity);
	}
	
	/**
	 * Deletes the identifier row keyed by the entity guid, using the chained style, which relies
	 * on addItem and the WhereTerm setters returning their own objects.
	 */
	private void addDropEntityIdentifierCommand(List<SQLCommand> commandlist, Entity entity) {
		DeleteQuery dq = new DeleteQuery();
		dq.setLocation(new FromLocation(mc.getEntityIdentifier()));
		dq.setWhereClause(new WhereClause().addItem(
			new WhereTerm()
				.setLeftElementField(new SelectorLocation(mc.getEntityIdentifierId()))
				.setRightElementField(new ValueString(entity.getGuid().toString()))
		));
		commandlist.add(new SQLCommandImpl(queryRenderer.render(context, dq)));
	}
	
	/**
	 * With no indices on the entity nothing is appended. Otherwise index rows are matched by their
	 * table id column, i.e. every index stored for the entity, while index column rows are matched
	 * only by the guids of the indices currently in the entity object.
	 */
	private void addDropIndicesCommand(List<SQLCommand> commandlist, Entity entity) {
		if(entity.getIndices().size() < 1) return;
		DeleteQuery dq = new DeleteQuery();
		dq.setLocation(new FromLocation(mc.getIndex()));
		WhereClause wc2 = new WhereClause();
		WhereTerm term2 = new WhereTerm();
		term2.setLeftElementField(new SelectorLocation(mc.getIndexTableId()));
		term2.setRightElementField(new ValueString(entity.getGuid().toString()));
		wc2.addItem(term2);
		dq.setWhereClause(wc2);
		commandlist.add(new SQLCommandImpl(queryRenderer.render(context, dq)));
		addDropIndexColumnCommands(commandlist, entity);
	}
	
	/*
	 * A T T R I B U T E S
	 */
	public void addCreateAttributeCommands(List<SQLCommand> commandlist, Attribute attribute) {
		InsertQuery iq = new InsertQuery();
		
		iq.setLocation(new FromLocation(mc.getAttribute()));
		
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAttributeId()), new ValueString(attribute.getGuid().toString())));
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAttributeEntityId()), new ValueString(attribute.getEntityGuid().toString())));
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAttributeAttributeName()), new ValueString(attribute.getAttributeName())));
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAttributeColumnName()), new ValueString(attribute.getColumnName())));
		// The type is stored as its integer form from getTypeAsInt, not as a name.
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAttributeType()), new ValueInt(attribute.getTypeAsInt())));
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAttributeLength()), new ValueInt(attribute.getLength())));
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAttributeDefaultValue()), new ValueString(attribute.getDefaultValue())));
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAttributeIsAutoNumber()), ValueBoolean.getInstance(attribute.isAutoNumber())));
		
		commandlist.add(new SQLCommandImpl(queryRenderer.render(context, iq)));
		
		if(attribute.isAutoNumber()) {
			// For an auto-numbered attribute the sequence must be present, since
			// addCreateSequenceCommands reads its attribute and name.
			AttributeSequence as = attribute.getAttributeSequence();
			addCreateSequenceCommands(commandlist, as);
		}
	}

	/**
	 * Rewrites every attribute column except the id, including the owning entity id, for the row
	 * matching the attribute guid; no sequence command is added even when the auto-number flag
	 * changes, so sequence rows need separate calls.
	 */
	public void addUpdateAttributeCommands(List<SQLCommand> commandlist, Attribute attribute) {
		UpdateQuery uq = new UpdateQuery(new FromLocation(mc.getAttribute()));
		uq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAttributeEntityId()), new ValueString(attribute.getEntityGuid().toString())));
		uq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAttributeAttributeName()), new ValueString(attribute.getAttributeName())));
		uq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAttributeColumnName()), new ValueString(attribute.getColumnName())));
		uq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAttributeType()), new ValueInt(attribute.getTypeAsInt())));
		uq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAttributeLength()), new ValueInt(attribute.getLength())));
		uq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAttributeDefaultValue()), new ValueString(attribute.getDefaultValue())));
		uq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAttributeIsAutoNumber()), ValueBoolean.getInstance(attribute.isAutoNumber())));
		WhereClause wc = new WhereClause();
		WhereTerm term = new WhereTerm();
		term.setLeftElementField(new SelectorLocation(mc.getAttributeId()));
		term.setRightElementField(new ValueString(attribute.getGuid().toString()));
		wc.addItem(term);
		uq.setWhereClause(wc);
		commandlist.add(new SQLCommandImpl(queryRenderer.render(context, uq)));
	}
	
	/**
	 * Appends a sequence delete through the private helper (only when a sequence object exists),
	 * then the attribute delete, and for an auto-numbered attribute a further sequence delete
	 * through addDropSequenceCommands, keyed by the guid of the sequence's attribute.
	 */
	public void addDropAttributeCommands(List<SQLCommand> commandlist, Attribute attribute) {
		addDropSequencesCommand(commandlist, attribute);
		DeleteQuery dq = new DeleteQuery();
		dq.setLocation(new FromLocation(mc.getAttribute()));
		
		WhereClause wc = new WhereClause();
		WhereTerm term1 = new WhereTerm();
		term1.setLeftElementField(new SelectorLocation(mc.getAttributeId()));
		term1.setRightElementField(new ValueString(attribute.getGuid().toString()));
		wc.addItem(term1);
		dq.setWhereClause(wc);
		
		commandlist.add(new SQLCommandImpl(queryRenderer.render(context, dq)));
		
		if(attribute.isAutoNumber()) addDropSequenceCommands(commandlist, attribute.getAttributeSequence());
	}
	
	private void addDropSequencesCommand(List<SQLCommand> commandlist, Attribute attribute) {
		// An attribute without a sequence object adds nothing here, even if a sequence row exists
		// for it in the table.
		if(attribute.getAttributeSequence() == null) return;
		DeleteQuery dq2 = new DeleteQuery();
		dq2.setLocation(new FromLocation(mc.getSequence()));
		
		WhereClause wc = new WhereClause();
		WhereTerm term1 = new WhereTerm();
		term1.setLeftElementField(new SelectorLocation(mc.getSequenceAttributeId()));
		term1.setRightElementField(new ValueString(attribute.getGuid().toString()));
		wc.addItem(term1);
		dq2.setWhereClause(wc);
		
		commandlist.add(new SQLCommandImpl(queryRenderer.render(context, dq2)));
	}
	
	/**
	 * Removes every attribute row of the entity in one statement by matching the owning entity
	 * column, not by listing the attributes held in memory.
	 */
	private void addDropAttributesCommand(List<SQLCommand> commandlist, Entity entity) {
		DeleteQuery dq = new DeleteQuery();
		dq.setLocation(new FromLocation(mc.getAttribute()));
		
		WhereClause wc = new WhereClause();
		WhereTerm term = new WhereTerm();
		term.setLeftElementField(new SelectorLocation(mc.getAttributeEntityId()));
		term.setRightElementField(new ValueString(entity.getGuid().toString()));
		wc.addItem(term);
		dq.setWhereClause(wc);
		
		commandlist.add(new SQLCommandImpl(queryRenderer.render(context, dq)));
	}
	
	/**
	 * Uses a single delete whose where term is an IN over a subquery, in effect deleting sequence
	 * rows whose attribute id is among the ids selected from the attribute table where the entity
	 * id equals this entity's guid. It therefore reaches sequences of stored attributes even when
	 * the entity object no longer lists them.
	 */
	private void addDropSequencesCommand(List<SQLCommand> commandlist, Entity entity) {
		DeleteQuery dq2 = new DeleteQuery();
		dq2.setLocation(new FromLocation(mc.getSequence()));
		SelectQuery sq = new SelectQuery();
		
		SelectColumns selectColumns = new SelectColumns(new SelectorLocation(mc.getAttributeId()));
		sq.setSelectColumns(selectColumns);
		
		FromClause fromClause = new FromClause(new FromLocation(mc.getAttribute()));
		sq.setFrom(fromClause);
		
		WhereClause wc = new WhereClause();
		WhereTerm wt = new WhereTerm();
		wt.setLeftElementField(new SelectorLocation(mc.getAttributeEntityId()));
		wt.setRightElementField(new ValueString(entity.getGuid().toString()));
		wc.addItem(wt);
		sq.setWhere(wc);
		
		WhereClause wc2 = new WhereClause();
		WhereTerm wt2 = new WhereTerm();
		wt2.setWhereTermOperatorType(WhereTerm.WhereTermOperatorType.IN);
		wt2.setLeftElementField(new SelectorLocation(mc.getSequenceAttributeId()));
		wt2.setRightElementField(new SubQuery(sq));
		wc2.addItem(wt2);
		dq2.setWhereClause(wc2);
		
		commandlist.add(new SQLCommandImpl(queryRenderer.render(context, dq2)));
	}
	
	/*
	 * I N D I C E S
	 */
	public void addCreateIndexCommands(List<SQLCommand> commandlist, EntityIndex entityIndex) {
		InsertQuery iq = new InsertQuery();
		iq.setLocation(new FromLocation(mc.getIndex()));
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getIndexId()),new ValueString(entityIndex.getGuid().toString())));
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getIndexTableId()), new ValueString(entityIndex.getEntityGuid().toString())));
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getIndexIndexName()),new ValueString(entityIndex.getName())));
		
		commandlist.add(new SQLCommandImpl(queryRenderer.render(context, iq)));
		addCreateIndexColumnCommands(commandlist, entityIndex);
	}
	
	/**
	 * Deletes the index row by its guid and then its column rows by the same guid, without
	 * consulting the entity.
	 */
	public void addDropIndexCommands(List<SQLCommand> commandlist, EntityIndex entityIndex) {
		DeleteQuery dq = new DeleteQuery();
		dq.setLocation(new FromLocation(mc.getIndex()));
		WhereClause wc = new WhereClause();
		WhereTerm term = new WhereTerm();
		term.setLeftElementField(new SelectorLocation(mc.getIndexId()));
		term.setRightElementField(new ValueString(entityIndex.getGuid().toString()));
		wc.addItem(term);
		dq.setWhereClause(wc);
		commandlist.add(new SQLCommandImpl(queryRenderer.render(context, dq)));
		addDropIndexColumnCommands(commandlist, entityIndex);
		
	}

	private void addCreateIndexColumnCommands(List<SQLCommand> commandlist, EntityIndex entityIndex) {
		// Ordinal counter; it follows the iteration order of getAttributes, so three indexed
		// attributes get ordinals 0, 1 and 2.
		int ind = 0;
		for(IndexAttribute iA : entityIndex.getAttributes()) {
			InsertQuery iq2 = new InsertQuery();
			iq2.setLocation(new FromLocation(mc.getIndexColumn()));
			iq2.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getIndexColumnIndexId()),new ValueString(entityIndex.getGuid().toString())));
			iq2.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getIndexColumnColumnId()),new ValueString(iA.getIndexColumnGuid().toString())));
			// The sort order column is a boolean: ASC stores false, and any other direction,
			// including a null one, stores true.
			iq2.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getIndexColumnSortOrder()),(iA.getSortDirection() == SortDirection.ASC) ? ValueBoolean.getInstanceFalse() : ValueBoolean.getInstanceTrue()));
			// The ordinal is the zero-based position counted above, and it is only increased after
			// the command is added, so the first column always gets 0.
			iq2.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getIndexColumnOrdinal()),new ValueInt(ind)));
			
			commandlist.add(new SQLCommandImpl(queryRenderer.render(context, iq2)));
			ind++;
		}
	}

	/**
	 * Deletes column rows for all of the entity's indices with one IN statement over their guids.
	 */
	private void addDropIndexColumnCommands(List<SQLCommand> commandlist, Entity entity) {
		Collection<EntityIndex> indicesused = entity.getIndices();
		// Skipping an entity without indices keeps the IN list from being rendered empty; the
		// guard holds even when this method is called without the size check in
		// addDropIndicesCommand.
		if(indicesused.size() > 0) {
			final ValueSequence seq = new ValueSequence();
			for(EntityIndex eI : indicesused) {
				// Guids are added in the iteration order of getIndices; only membership matters
				// for IN, so the order has no effect on which rows match.
				seq.addValue(new ValueString(eI.getGuid().toString()));
			}

			DeleteQuery dq = new DeleteQuery();
			dq.setLocation(new FromLocation(mc.getIndexColumn()));
			WhereTerm term = new WhereTerm();
			term.setWhereTermOperatorType(WhereTerm.WhereTermOperatorType.IN);
			term.setLeftElementField(new SelectorLocation(mc.getIndexColumnIndexId()));
			term.setRightElementField(seq);
			WhereClause wc = new WhereClause();
			wc.addItem(term);
			dq.setWhereClause(wc);
			commandlist.add(new SQLCommandImpl(queryRenderer.render(context, dq)));
		}
	}

	/**
	 * Single-index variant: plain equality on the index id column instead of an IN list.
	 */
	private void addDropIndexColumnCommands(List<SQLCommand> commandlist, EntityIndex entityIndex) {
		ValueString val = new ValueString(entityIndex.getGuid().toString());
		DeleteQuery dq = new DeleteQuery();
		dq.setLocation(new FromLocation(mc.getIndexColumn()));
		WhereClause wc = new WhereClause();
		WhereTerm term = new WhereTerm();
		term.setLeftElementField(new SelectorLocation(mc.getIndexColumnIndexId()));
		term.setRightElementField(val);
		wc.addItem(term);
		dq.setWhereClause(wc);
		commandlist.add(new SQLCommandImpl(queryRenderer.render(context, dq)));	
	}
	
	/*
	 * A S S O C I A T I O N S
	 */
	public void addCreateAssociationCommands(List<SQLCommand> commandlist, Association association) {
		InsertQuery iq = new InsertQuery();
		iq.setLocation(new FromLocation(mc.getAssociation()));
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationId()),new ValueString(association.getGuid().toString())));
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationAssociationName()), new ValueString(association.getAssociationName())));
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationTableName()), new ValueString(association.getTableName())));
		// The parent and child entity objects must both be set, since their guids are read here
		// and on update.
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationParentEntityId()), new ValueString(association.getParentEntity().getGuid().toString())));
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationChildEntityId()), new ValueString(association.getChildEntity().getGuid().toString())));
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationParentColumnName()), new ValueString(association.getParentColumnName())));
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationChildColumnName()), new ValueString(association.getChildColumnName())));
		if(association.getPkIndexName() != null) iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationPkIndexName()), new ValueString(association.getPkIndexName())));
		if(association.getIndexName() != null) iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationIndexName()), new ValueString(association.getIndexName())));
		
		commandlist.add(new SQLCommandImpl(queryRenderer.render(context, iq)));
	}
	
	/**
	 * Rewrites every association column except the id for the matching guid; missing index names
	 * are written as NULL so a removed index name is cleared in the table.
	 */
	public void addUpdateAssociationCommands(List<SQLCommand> commandlist, Association association) {
		UpdateQuery uq = new UpdateQuery(new FromLocation(mc.getAssociation())); 
		uq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationAssociationName()), new ValueString(association.getAssociationName())));
		uq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationTableName()), new ValueString(association.getTableName())));
		uq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationParentEntityId()), new ValueString(association.getParentEntity().getGuid().toString())));
		uq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationChildEntityId()), new ValueString(association.getChildEntity().getGuid().toString())));
		uq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationParentColumnName()), new ValueString(association.getParentColumnName())));
		uq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationChildColumnName()), new ValueString(association.getChildColumnName())));
		uq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationPkIndexName()), (association.getPkIndexName() != null) ? new ValueString(association.getPkIndexName()) : ValueNull.getInstance()));
		uq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getAssociationIndexName()), (association.getIndexName() != null) ? new ValueString(association.getIndexName()) : ValueNull.getInstance()));
		WhereClause wc = new WhereClause();
		WhereTerm term = new WhereTerm();
		term.setLeftElementField(new SelectorLocation(mc.getAssociationId()));
		term.setRightElementField(new ValueString(association.getGuid().toString()));
		wc.addItem(term);
		uq.setWhereClause(wc);
		commandlist.add(new SQLCommandImpl(queryRenderer.render(context, uq)));
	}
	
	/**
	 * Only the association row itself is deleted; no other metadata table is changed.
	 */
	public void addDropAssociationCommands(List<SQLCommand> commandlist, Association association) {
		DeleteQuery dq = new DeleteQuery();
		dq.setLocation(new FromLocation(mc.getAssociation())); 
		WhereClause wc = new WhereClause();
		WhereTerm term = new WhereTerm();
		term.setLeftElementField(new SelectorLocation(mc.getAssociationId()));
		term.setRightElementField(new ValueString(association.getGuid().toString()));
		wc.addItem(term);
		dq.setWhereClause(wc);
		commandlist.add(new SQLCommandImpl(queryRenderer.render(context, dq)));
	}
	
	/*
	 * S E Q U E N C E
	 */
	public void addCreateSequenceCommands(List<SQLCommand> commandlist, AttributeSequence attributeSequence) {
		InsertQuery iq = new InsertQuery();
		iq.setLocation(new FromLocation(mc.getSequence()));
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getSequenceAttributeId()),new ValueString(attributeSequence.getAttribute().getGuid().toString())));
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getSequenceName()), new ValueString(attributeSequence.getName())));
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getSequenceStartValue()), new ValueInt(attributeSequence.getStartValue())));
		// A missing current database value is stored as 0; a value of 42 is stored through
		// longValue() as 42.
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getSequenceCurrentValue()), attributeSequence.getCurrentDbValue() == null ? new ValueInt(0L) : new ValueInt(attributeSequence.getCurrentDbValue().longValue())));
		
		commandlist.add(new SQLCommandImpl(queryRenderer.render(context, iq)));
	}
	
	/**
	 * Changes name and start value of every sequence row for this attribute; the current value
	 * stays as it is.
	 */
	public void addUpdateSequenceCommands(List<SQLCommand> commandlist, AttributeSequence attributeSequence) {
		UpdateQuery uq = new UpdateQuery(new FromLocation(mc.getSequence())); 
		uq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getSequenceName()), new ValueString(attributeSequence.getName())));
		uq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getSequenceStartValue()), new ValueInt(attributeSequence.getStartValue())));
		WhereClause wc = new WhereClause();
		WhereTerm term = new WhereTerm();
		term.setLeftElementField(new SelectorLocation(mc.getSequenceAttributeId()));
		term.setRightElementField(new ValueString(attributeSequence.getAttribute().getGuid().toString()));
		wc.addItem(term);
		uq.setWhereClause(wc);
		commandlist.add(new SQLCommandImpl(queryRenderer.render(context, uq)));
	}

	/**
	 * Writes only the current value, with the same null-to-0 rule as on insert, for the sequence
	 * rows of this attribute.
	 */
	public void addUpdateSequenceCurrentValueCommands(List<SQLCommand> commandlist, AttributeSequence attributeSequence) {
		UpdateQuery uq = new UpdateQuery(new FromLocation(mc.getSequence())); 
		uq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getSequenceCurrentValue()), attributeSequence.getCurrentDbValue() == null ? new ValueInt(0L) : new ValueInt(attributeSequence.getCurrentDbValue().longValue())));
		WhereClause wc = new WhereClause();
		WhereTerm term = new WhereTerm();
		term.setLeftElementField(new SelectorLocation(mc.getSequenceAttributeId()));
		term.setRightElementField(new ValueString(attributeSequence.getAttribute().getGuid().toString()));
		wc.addItem(term);
		uq.setWhereClause(wc);
		commandlist.add(new SQLCommandImpl(queryRenderer.render(context, uq)));
	}

	/**
	 * Writes only the sequence name, matched by the attribute guid as in the other sequence
	 * updates.
	 */
	public void addUpdateSequenceNameCommands(List<SQLCommand> commandlist, AttributeSequence attributeSequence) {
		UpdateQuery uq = new UpdateQuery(new FromLocation(mc.getSequence()));
		uq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getSequenceName()), new ValueString(attributeSequence.getName())));
		WhereClause wc = new WhereClause();
		WhereTerm term = new WhereTerm();
		term.setLeftElementField(new SelectorLocation(mc.getSequenceAttributeId()));
		term.setRightElementField(new ValueString(attributeSequence.getAttribute().getGuid().toString()));
		wc.addItem(term);
		uq.setWhereClause(wc);
		commandlist.add(new SQLCommandImpl(queryRenderer.render(context, uq)));
	}
	
	/**
	 * Deletes the sequence rows of the sequence's attribute, matched by that attribute's guid.
	 */
	public void addDropSequenceCommands(List<SQLCommand> commandlist, AttributeSequence attributeSequence) {
		DeleteQuery uq = new DeleteQuery();
		uq.setLocation(new FromLocation(mc.getSequence()));
		WhereClause wc = new WhereClause();
		WhereTerm term = new WhereTerm();
		term.setLeftElementField(new SelectorLocation(mc.getSequenceAttributeId()));
		term.setRightElementField(new ValueString(attributeSequence.getAttribute().getGuid().toString()));
		wc.addItem(term);
		uq.setWhereClause(wc);
		commandlist.add(new SQLCommandImpl(queryRenderer.render(context, uq)));
	}
	
	/*
	 * V E R S I O N I N G
	 */
	public void addInsertVersionCommands(List<SQLCommand> commandlist, Version modelversion, Date syncDate, Version preanalysisversion) {
		InsertQuery iq = new InsertQuery();
		iq.setLocation(new FromLocation(mc.getVersion()));
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getVersionVersionnumber()),new ValueString(modelversion.toString())));
		// The Date is turned into a java.sql.Timestamp with the same millisecond value and wrapped
		// as an untyped value, leaving its SQL form to the renderer.
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getVersionLastsyncdate()), ValueUnknown.getInstanceWithValue(new Timestamp(syncDate.getTime()))));
		iq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getVersionPreAnalysisMigrationVersionNumber()),new ValueString(preanalysisversion.toString())));
		commandlist.add(new SQLCommandImpl(queryRenderer.render(context, iq)));
	}
	
	/**
	 * Sets version number and last sync time without a where clause, so every row of the version
	 * table gets them; the pre-analysis version column is left unchanged.
	 */
	public void addUpdateVersionCommands(List<SQLCommand> commandlist, Version modelversion, Date syncDate) {
		UpdateQuery uq = new UpdateQuery(new FromLocation(mc.getVersion()));
		uq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getVersionVersionnumber()),new ValueString(modelversion.toString())));
		uq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getVersionLastsyncdate()), ValueUnknown.getInstanceWithValue(new Timestamp(syncDate.getTime()))));
		commandlist.add(new SQLCommandImpl(queryRenderer.render(context, uq)));
	}
	
	/**
	 * Writes only the pre-analysis migration version, also without a where clause, so every row of
	 * the version table gets the value.
	 */
	public void addUpdatePreanalysisVersionCommands(List<SQLCommand> commandlist, Version preanalysisversion) {
		UpdateQuery uq = new UpdateQuery(new FromLocation(mc.getVersion()));
		uq.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.getVersionPreAnalysisMigrationVersionNumber()),new ValueString(preanalysisversion.toString())));
		commandlist.add(new SQLCommandImpl(queryRenderer.render(context, uq)));
	}
}
