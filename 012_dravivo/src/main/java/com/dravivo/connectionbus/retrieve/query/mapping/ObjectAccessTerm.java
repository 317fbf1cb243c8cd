/*
 * Groups, for one meta object, the WHERE items that express access rules, one per
 * IMetaObjectAccess key, together with a flag telling whether the object type must also be
 * checked. Items are registered with addWhereTerm and read back either raw or deduplicated by
 * access id.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObjectAccess;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ObjectAccessTerm {
	private final IMetaObject metaobject;
	private final Map<IMetaObjectAccess, WhereClauseItem> metaobjectAccessToWhereTerm;
	private final boolean mustCheckObjectType;
	
	public ObjectAccessTerm(IMetaObject metaobject, boolean checkObjectType) {
		this.metaobject = metaobject;
		mustCheckObjectType = checkObjectType;
		metaobjectAccessToWhereTerm = new HashMap<IMetaObjectAccess, WhereClauseItem>();
	}
	
	public void addWhereTerm(IMetaObjectAccess metaobjectAccess, WhereClauseItem whereItem) {
		// A second item for the same access replaces the first.
		metaobjectAccessToWhereTerm.put(metaobjectAccess, whereItem);
	}
	
	public WhereClauseItem getWhereTerm(IMetaObjectAccess metaobjectAccess) {
		return metaobjectAccessToWhereTerm.get(metaobjectAccess);
	}
	
	public Set<IMetaObjectAccess> getMetaobjectAccessList() {
		// Returns the map's live key view, so later addWhereTerm calls show up in it.
		return metaobjectAccessToWhereTerm.keySet();
	}
	
	public Collection<WhereClauseItem> getWhereTerms() {
		return metaobjectAccessToWhereTerm.values();
	}
	
	/**
	 * Get the unique WHERE expressions
	 * When a MetaObjectAccess has same XPath conditions defined as another, the WHERE
	 * expressions will be identical. To prevent duplicate expressions, this method
	 * should be used.
	 * @return List of WHERE expressions, excluding duplicates 
	 */
	public Collection<WhereClauseItem> getUniqueWhereTerms() {
		Set<UUID> processedAccessIds = new HashSet<UUID>();
		List<WhereClauseItem> whereTerms = new ArrayList<WhereClauseItem>();
		
		// The first access met claims its own id plus all ids with identical XPath constraints. A
		// later access whose id was claimed is skipped, so only one of several equivalent items is
		// kept. Which one survives, and the result order, follow HashMap iteration order.
		for(Map.Entry<IMetaObjectAccess, WhereClauseItem> entry : metaobjectAccessToWhereTerm.entrySet()) {
			IMetaObjectAccess metaobjectAccess = entry.getKey();
			if(!processedAccessIds.contains(metaobjectAccess.getId())) {
				processedAccessIds.add(metaobjectAccess.getId());
				processedAccessIds.addAll(metaobjectAccess.getIdsOfSameXPathConstraints());
				whereTerms.add(entry.getValue());
			}
		}

		return whereTerms;
	}

	public IMetaObject getMetaobject() {
		return metaobject;
	}

	public boolean mustCheckObjectType() {
		return mustCheckObjectType;
	}
}
