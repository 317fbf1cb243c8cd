/*
 * Describes what a retrieval fetches: paging values, sort order, association depth, which
 * primitive members and associations to include, aggregate rows, a distinct flag, a target object
 * name and an optional list of meta objects. Associations nest, because each
 * InternalMetaAssociationSchema can carry its own InternalRetrievalSchema, which forms a tree of
 * schemas. Getters hand out the live collections, so callers that change them change the schema
 * itself. copyFrom rebuilds this state from another schema, so the copy's lists can be edited
 * without touching the source's.
 */
package com.dravivo.connectionbus.retrieve;

import com.dravivo.basis.connectionbus.requests.AggregateFunction;
import com.dravivo.basis.connectionbus.requests.MetaAssociationSchema;
import com.dravivo.basis.connectionbus.requests.RetrievalSchema;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class InternalRetrievalSchema implements RetrievalSchema {
	
	private long offset;
	private long amount;
	private List<ISortExpression> sortExpressions = new ArrayList<ISortExpression>();
	private int associationDepth;
	private boolean useOnlyDeclaredMembers;
	/**
	 * Stays null until addMetaObject is first called, and getNewMetaObjects and copyFrom both keep
	 * that null as is.
	 */
	private List<IMetaObject> metaObjects;
    private String metaObjectName;
	private List<InternalMetaAssociationSchema> metaAssociationSchemas = new ArrayList<InternalMetaAssociationSchema>();
	/**
	 * A LinkedHashSet keeps insertion order and drops repeats, so adding the same name twice
	 * leaves one entry in its first position.
	 */
	private Collection<String> metaPrimitiveNames = new LinkedHashSet<String>();
	private List<Map<String, AggregateFunction>> aggregateRowDefinitions = new ArrayList<Map<String, AggregateFunction>>();
	private boolean distinct;

	@Override
	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	@Override
	public long getAmount() {
		return amount;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}
	
	/**
	 * Appends in argument order after any expressions already present. A null array throws
	 * NullPointerException.
	 */
	public void addSortExpressions(ISortExpression... sortExpressions) {
		for (ISortExpression sortExpression : sortExpressions) {
			this.sortExpressions.add(sortExpression);
		}
	}

	@Override
	public SortExpression addSortExpression(String propertyName, ISortExpression.SortDirection direction) {
	    SortExpression sortExpression = new SortExpression(propertyName, direction);
		sortExpressions.add(sortExpression);
		return sortExpression;
	}

	@Override
	public List<ISortExpression> getSortExpressions() {
		return sortExpressions;
	}
    
	/**
	 * List.remove drops only the first element equal to the argument, and does nothing if none
	 * matches.
	 */
	public void removeSortExpression(ISortExpression sortExpression) {
        this.sortExpressions.remove(sortExpression);
    }

    public void clearSortExpressions(){
        this.sortExpressions.clear();
    }

	public int getAssociationDepth() {
		return associationDepth;
	}

	public void setAssociationDepth(int associationDepth) {
		this.associationDepth = associationDepth;
	}
	
	/**
	 * Only InternalMetaAssociationSchema instances pass the cast; any other implementation fails
	 * with ClassCastException.
	 */
	public void addMetaAssociationSchema(MetaAssociationSchema metaAssociationSchema) {
		this.metaAssociationSchemas.add((InternalMetaAssociationSchema) metaAssociationSchema);
	}
	
	public List<InternalMetaAssociationSchema> getMetaAssociationSchemas() {
		return metaAssociationSchemas;
	}
	
	public void addMetaPrimitiveName(String metaPrimitiveName) {
	    this.metaPrimitiveNames.add(metaPrimitiveName);
	}
	
	public void addAllMetaPrimitiveNames(List<String> names) {
        this.metaPrimitiveNames.addAll(names);
    }
	
	public void clearMetaPrimitiveNames() {
        this.metaPrimitiveNames.clear();
    }
	
	public Collection<String> getMetaPrimitiveNames() {
		return metaPrimitiveNames;
	}

    public String getMetaObjectName() {
        return metaObjectName;
    }

    public void setMetaObjectName(String metaObjectName) {
        this.metaObjectName = metaObjectName;
    }
    
    public boolean useOnlyDeclaredMembers() {
        return useOnlyDeclaredMembers;
    }

    public void setUseOnlyDeclaredMembers(boolean usePersistedMembersOnly) {
        this.useOnlyDeclaredMembers = usePersistedMembersOnly;
    }
    
    public void addMetaObject(IMetaObject metaObject) {
    	if (metaObjects == null) {
    		metaObjects = new ArrayList<IMetaObject>();
    	}
        metaObjects.add(metaObject);
    }

    public List<IMetaObject> getNewMetaObjects() {
        return metaObjects;
    }
    
    /**
	 * Copies the given schema. The lists are copied, their items are shared, except that the
	 * retrieval schemas of the meta association schemas are copied recursively.
	 */
	public void copyFrom(RetrievalSchema schema) {
		InternalRetrievalSchema source = (InternalRetrievalSchema) schema;
		
		offset = source.getOffset();
		amount = source.getAmount();
		sortExpressions = new ArrayList<ISortExpression>(source.getSortExpressions());
		associationDepth = source.getAssociationDepth();
		useOnlyDeclaredMembers = source.useOnlyDeclaredMembers();
		metaObjectName = source.getMetaObjectName();
		metaObjects = source.getNewMetaObjects() == null ? null : new ArrayList<IMetaObject>(source.getNewMetaObjects());
		metaAssociationSchemas = new ArrayList<InternalMetaAssociationSchema>(source.getMetaAssociationSchemas().size());
		
		for (MetaAssociationSchema metaAssociationSchema : source.getMetaAssociationSchemas()) {
		    // Each association is rebuilt as a new InternalMetaAssociationSchema with the same
		    // name. A null child schema stays null rather than becoming an empty one, and a
		    // non-null child is copied by a recursive copyFrom, so two levels of nesting yield two
		    // fresh child schemas.
		    InternalRetrievalSchema childRetrievalSchema = null;
		    if (metaAssociationSchema.getRetrievalSchema() != null) {
		    	childRetrievalSchema = new InternalRetrievalSchema();
		    	childRetrievalSchema.copyFrom(metaAssociationSchema.getRetrievalSchema());
		    }
		    
			InternalMetaAssociationSchema result = new InternalMetaAssociationSchema(metaAssociationSchema.getMetaAssociationName(), childRetrievalSchema);
			metaAssociationSchemas.add(result);
		}
		
		metaPrimitiveNames = new LinkedHashSet<String>(source.getMetaPrimitiveNames());
		// The maps themselves are shared. Those added through addAggregateRowDefinition are
		// unmodifiable views, so neither schema can edit them through the list.
		aggregateRowDefinitions = new ArrayList<Map<String,AggregateFunction>>(source.getAggregateRowDefinitions());
		distinct = source.isDistinct();
	}
    
    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }
    
    /**
     * Wraps the map in an unmodifiable view, so edits made through getAggregateRowDefinitions
     * entries throw UnsupportedOperationException. The caller's own map still backs the view, and
     * the LinkedHashMap keeps the row's property order.
     */
    public void addAggregateRowDefinition(LinkedHashMap<String, AggregateFunction> propertyToFunctionMap) {
    	aggregateRowDefinitions.add(Collections.unmodifiableMap(propertyToFunctionMap));
    }
    
    public List<Map<String, AggregateFunction>> getAggregateRowDefinitions() {
    	return aggregateRowDefinitions;
    }
}
