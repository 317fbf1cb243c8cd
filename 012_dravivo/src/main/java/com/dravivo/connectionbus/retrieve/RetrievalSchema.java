/*
 * Holds the settings of one retrieval request: paging by offset and amount, sort order,
 * association depth and nested association schemas, the member names to fetch, aggregate rows and
 * a distinct flag. Callers fill it through the add and set methods, and the getters return the
 * live collections, not copies. Meta objects sit in two lists: the ones given to addMetaObject and
 * their runtime forms, which getMetaObjects builds lazily from the first. copyFrom rebuilds this
 * schema from any IRetrievalSchema and copies nested association schemas recursively.
 */
package com.dravivo.connectionbus.retrieve;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.connectionbus.requests.AggregateFunction;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IMetaAssociationSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class RetrievalSchema implements IRetrievalSchema {
	
	private long offset;
	private long amount;
	/**
	 * Kept in insertion order, since addSortExpression and addSortExpressions both append, so the
	 * first expression added sorts first.
	 */
	private List<ISortExpression> sortExpressions = new ArrayList<ISortExpression>();
	
	private int associationDepth;
	private boolean useOnlyDeclaredMembers;
	/**
	 * Stays null until the first addMetaObject call.
	 */
	private List<IMetaObject> metaObjects;
	/**
	 * Runtime forms of metaObjects; built on the first getMetaObjects call or set directly by
	 * copyFrom, and once present addMetaObject keeps it in step.
	 */
	private List<com.dravivo.systemwideinterfaces.core.meta.IMetaObject> runtimeMetaObjects;
	private String metaObjectName;
	private List<IMetaAssociationSchema> metaAssociationSchemas = new ArrayList<IMetaAssociationSchema>();
	/**
	 * A LinkedHashSet, so a repeated name keeps a single entry at its first position; adding "a",
	 * "b", "a" gives [a, b].
	 */
	private Collection<String> metaPrimitiveNames = new LinkedHashSet<String>();
	private List<LinkedHashMap<String, AggregateFunction>> aggregateRowDefinitions = new ArrayList<LinkedHashMap<String, AggregateFunction>>();
	private boolean distinct;

	@Override
	public long getOffset() {
		return offset;
	}

	@Override
	public void setOffset(long offset) {
		this.offset = offset;
	}

	@Override
	public long getAmount() {
		return amount;
	}

	@Override
	public void setAmount(long amount) {
		this.amount = amount;
	}
	
	/**
	 * Appends in argument order and keeps duplicates, unlike the member name set.
	 */
	public void addSortExpressions(ISortExpression... sortExpressions) {
		for (ISortExpression sortExpression : sortExpressions)
			this.sortExpressions.add(sortExpression);
	}
	
	@Override
	public SortExpression addSortExpression(String memberName, ISortExpression.SortDirection direction) {
		SortExpression sortExpression = new SortExpression(memberName, direction);
		sortExpressions.add(sortExpression);
		return sortExpression;
	}

	@Override
	public List<ISortExpression> getSortExpressions() {
		// The live list, so a caller's changes alter this schema.
		return sortExpressions;
	}
	
	public void removeSortExpression(ISortExpression sortExpression) {
		// Removes the first element equal to the argument by equals; nothing happens if none
		// matches.
		sortExpressions.remove(sortExpression);
	}
	
	public void clearSortExpressions() {
		sortExpressions.clear();
	}

	@Override
	public int getAssociationDepth() {
		return associationDepth;
	}

	@Override
	public void setAssociationDepth(int associationDepth) {
		this.associationDepth = associationDepth;
	}

	@Override
	public void addMetaAssociationSchema(IMetaAssociationSchema metaAssociationSchema) {
		metaAssociationSchemas.add(metaAssociationSchema);
	}

	@Override
	public List<? extends IMetaAssociationSchema> getMetaAssociationSchemas() {
		return metaAssociationSchemas;
	}
	
	/**
	 * API convenience function
	 */
	public void addMetaPrimitiveName(String metaPrimitiveName) {
		metaPrimitiveNames.add(metaPrimitiveName);
	}
	
	@Override
	public void addMetaPrimitiveNames(String... metaPrimitiveNames) {
		for (String name : metaPrimitiveNames) {
			this.metaPrimitiveNames.add(name);
		}
	}
	
	public void addAllMetaPrimitiveNames(List<String> metaPrimitiveNames) {
		this.metaPrimitiveNames.addAll(metaPrimitiveNames);
	}

	public void clearMetaPrimitiveNames() {
		metaPrimitiveNames.clear();
	}
	
	@Override
	public Collection<String> getMetaPrimitiveNames() {
		return metaPrimitiveNames;
	}

	@Override
	public String getMetaObjectName() {
		return metaObjectName;
	}

	public void setMetaObjectName(String metaObjectName) {
		this.metaObjectName = metaObjectName;
	}
	
	@Override
	public boolean useOnlyDeclaredMembers() {
		return useOnlyDeclaredMembers;
	}
	
	public void setUseOnlyDeclaredMembers(boolean useOnlyDeclaredMembers) {
		this.useOnlyDeclaredMembers = useOnlyDeclaredMembers;
	}
	
	public void addMetaObject(IMetaObject metaObject) {
		if (metaObjects == null)
			metaObjects = new ArrayList<IMetaObject>();
		metaObjects.add(metaObject);
		// The converted object is appended only when the runtime list already exists; otherwise
		// getMetaObjects converts all objects later, this one included.
		if (runtimeMetaObjects != null)
			runtimeMetaObjects.add(metaObject.runtimeMetaObject());
	}

	@Override
	public List<com.dravivo.systemwideinterfaces.core.meta.IMetaObject> getMetaObjects() {
		// When no object was ever added, the runtime list is returned as it stands, which is null
		// unless copyFrom set it.
		if (metaObjects != null) {
			// The converted list is built only when it is missing. Once it exists, addMetaObject
			// appends each new object to it.
			if (runtimeMetaObjects == null) {
				runtimeMetaObjects = new ArrayList<com.dravivo.systemwideinterfaces.core.meta.IMetaObject>();
				for (IMetaObject mo : metaObjects)
					runtimeMetaObjects.add(mo.runtimeMetaObject());
			}
		}
		return runtimeMetaObjects;
	}
	
	/**
	 * Returns the objects given to addMetaObject, or null if none were added; copyFrom never fills
	 * this list.
	 */
	public List<IMetaObject> getNewMetaObjects() {
		return metaObjects;
	}
	
	@Override
	public void copyFrom(IRetrievalSchema retrievalSchema) {
		offset = retrievalSchema.getOffset();
		amount = retrievalSchema.getAmount();
		sortExpressions = new ArrayList<ISortExpression>(retrievalSchema.getSortExpressions());
		associationDepth = retrievalSchema.getAssociationDepth();
		useOnlyDeclaredMembers = retrievalSchema.useOnlyDeclaredMembers();
		if (retrievalSchema.getMetaObjects() != null)
			runtimeMetaObjects = new ArrayList<com.dravivo.systemwideinterfaces.core.meta.IMetaObject>(retrievalSchema.getMetaObjects());
		metaObjectName = retrievalSchema.getMetaObjectName();
		// Each association schema becomes a new MetaAssociationSchema holding a fresh copy of its
		// inner schema, so the copy reaches any nesting depth; a null inner schema stays null.
		metaAssociationSchemas = new ArrayList<IMetaAssociationSchema>(retrievalSchema.getMetaAssociationSchemas().size());
		for (IMetaAssociationSchema metaAssociationSchema : retrievalSchema.getMetaAssociationSchemas()) {
			IRetrievalSchema innerRetrievalSchema = null;
			if (metaAssociationSchema.getRetrievalSchema() != null) {
				innerRetrievalSchema = new RetrievalSchema();
				innerRetrievalSchema.copyFrom(metaAssociationSchema.getRetrievalSchema());
			}
			MetaAssociationSchema newMetaAssociationSchema = new MetaAssociationSchema(metaAssociationSchema.getMetaAssociationName(), innerRetrievalSchema);
			metaAssociationSchemas.add(newMetaAssociationSchema);
		}
		metaPrimitiveNames = new LinkedHashSet<String>(retrievalSchema.getMetaPrimitiveNames());
		// Only the outer list is new; each row map is the same object as in the source.
		aggregateRowDefinitions = new ArrayList<LinkedHashMap<String, AggregateFunction>>(retrievalSchema.getAggregateRowDefinitions());
		distinct = retrievalSchema.isDistinct();
	}

	@Override
	public boolean isDistinct() {
		return distinct;
	}
	
	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}
	
	public void addAggregateRowDefinition(LinkedHashMap<String, AggregateFunction> aggregateRowDefinition) {
		aggregateRowDefinitions.add(aggregateRowDefinition);
	}
	
	@Override
	public List<LinkedHashMap<String, AggregateFunction>> getAggregateRowDefinitions() {
		return aggregateRowDefinitions;
	}
}
