/*
 * Turns the mapped members of one meta object, read through one from location, into column
 * definitions for a select query. The first create resolves a member column. Members declared on
 * the meta object itself are read from its table or alias. Members declared on another object are
 * read through a mapped join from the store's dependent join collection. Its results are cached in
 * the store by location and member name. The second create builds a fresh inner join through an
 * association table, matching the table's parent column to the source object's id. It returns the
 * child column carrying security information. Both methods resolve against the store, mapper, from
 * location and meta object given at construction.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.mapping.AssociationMapper;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.mapping.MetaColumn;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;

import java.util.Map;

public class ColumnCreator {

    private final Mapper mapper;
    private final IQueryMapperStore queryMapperStore;
    private final FromLocation fromLocation;
    private final IMetaObject metaObject;

    /**
     * The mapper is taken from the store. The from location and meta object fix what every create
     * call resolves against.
     */
    public ColumnCreator(IQueryMapperStore queryMapperStore, FromLocation fl, IMetaObject metaObject) {
        this.fromLocation = fl;
        this.metaObject = metaObject;
        this.queryMapperStore = queryMapperStore;
        this.mapper = queryMapperStore.getMapper();
    }

    /**
     * The store parameter shadows the field for the cache, join collection and domain model util.
     * Table and column names still come from the mapper of the constructor's store.
     */
    public ColumnDefinition create(IQueryMapperStore queryMapperStore, MetaColumn mc) {
        // cached definitions are reused as clones, together with a clone of their location
        Map<String, ColumnDefinition> colDefCollection = queryMapperStore.getColumnDefinitionCollection();
        // Combines the location's unique name and the member name. For example, X and Y give
        // "X:Y". The same member read through two locations therefore gets two entries.
        String key = fromLocation.getUniqueName() + ":" + mc.getName();
        ColumnDefinition result = colDefCollection.get(key);
        if (result != null) {
            // A cache hit skips all mapping below, so no dependent join is requested from the
            // store.
            result = result.clone();
            result.setLocation(result.getLocation().clone());
        } else {
            DsSelectorLocation location;
            IMetaObject metaObjectFromDefinition = mc.getParent();

            String tableName = mapper.getTableName(metaObjectFromDefinition);
            String dataFieldName;
            JoinClauseElement joinClauseElement = null;
            boolean hasDependentJoins = false;
            // An own member is read from the alias when the location uses one. Otherwise it is
            // read from the table name of the member's object, which here is the meta object.
            if (metaObject.equals(metaObjectFromDefinition)) {
                if (mustUseAlias(fromLocation)) {
                    dataFieldName = fromLocation.getAlias();
                } else {
                    dataFieldName = tableName;
                }
            } else {
                // A member declared on another object is read through the join that
                // createMappedJoin returns. That join goes from metaObject to the declaring object
                // and is keyed by the mapped name of the from location.
                String alias = new MetaObjectInfo(queryMapperStore.getDomainModelUtil(),
                        mapper, fromLocation).getMappedObjectName();
                joinClauseElement = queryMapperStore.getDependentJoinCollection()
                        .createMappedJoin(metaObject, metaObjectFromDefinition, alias);
                dataFieldName = joinClauseElement.getFromLocation().getUniqueName();
                hasDependentJoins = true;
            }

            String name = mapper.getColumnName(mc);
            // The selector is the data field name plus the mapped column name. For example, alias
            // a and column c give a.c.
            location = new DsSelectorLocation(dataFieldName + "." + name);
            // use the member name as column name
            location.setColumnName(mc.getName());
            SelectColumnInfo columnInfo = null;
            // Security info is attached only for a primitive or association member, with the data
            // field name as its from alias. A column with neither gets none.
            if (mc.getMetaPrimitive() != null) {
                columnInfo = new SelectColumnInfo(metaObject, mc.getMetaPrimitive());
            } else if (mc.getMetaAssociation() != null) {
                columnInfo = new SelectColumnInfo(metaObject, mc.getMetaAssociation());
            }

            if (columnInfo != null) {
                columnInfo.setFromAlias(dataFieldName);
                location.setSecurityColumnNames(columnInfo);
            }

            // Only a definition read through a dependent join records the data field name. An own
            // member passes a null join.
            if (hasDependentJoins) {
                result = new ColumnDefinition(location, joinClauseElement, dataFieldName);
            } else {
                result = new ColumnDefinition(location, joinClauseElement);
            }
            result.setQueryMapperStore(queryMapperStore);
            if(mc.getMetaPrimitive() != null) {
                location.setMetaPrimitive(mc.getMetaPrimitive());
            }
            // The cache keeps its own copy with its own location, so changes the caller makes to
            // the returned definition or location do not reach the cached entry.
            ColumnDefinition cached = result.clone();
            cached.setLocation(cached.getLocation().clone());
            colDefCollection.put(key, cached);
        }
        return result;
    }

    /**
     * Nothing is cached here, and each call takes a new unique id. Calling twice for one
     * association gives two joins with different aliases.
     */
    public ColumnDefinition create(IMetaAssociation metaAssociation, boolean toParent) {
        // ADD NEW JOIN
        JoinClauseElement joinClauseElement = new JoinClauseElement(JoinOperator.JoinOperatorType.INNER);

        // FROM
        String tableName = mapper.getTableName(metaAssociation);
        // The alias is "c", then a new unique id from the store, then the association name, all
        // passed through getDatabaseName. For example, id 7 and association tags give the name
        // made from "c7tags".
        String alias = queryMapperStore.getMapper().getDatabaseName("c" + queryMapperStore.getNewUniqueId() + metaAssociation.getName());
        FromLocation dsFromLocation = new FromLocation(tableName, alias);
        joinClauseElement.setFromLocation(dsFromLocation);

        WhereClause whereClause = new WhereClause();
        joinClauseElement.setWhereClause(whereClause);

        WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
        whereClause.addItem(whereTerm);

        // toParent is used only by the association mapper built here. The parent and child column
        // names below come from that mapper.
        AssociationMapper am = new AssociationMapper(mapper, metaAssociation, metaObject, toParent);
        String columnName1 = am.getParentColumnName();

        // Left side: the parent column of the association table
        DsSelectorLocation erLeft = new DsSelectorLocation(alias + "." + columnName1);
        String dataFieldName1;
        // The source side uses the from location's alias when it has one, otherwise metaObject's
        // table name, the same rule as the first create.
        if (mustUseAlias(fromLocation)) {
            dataFieldName1 = fromLocation.getAlias();
        } else {
            dataFieldName1 = mapper.getTableName(metaObject);
        }

        // Right side: the id column of the source object
        String nameId = mapper.getColumnName(metaObject.getModelGUID(), metaObject.getName(),
                ConnectionBusConstants.ID);
        DsSelectorLocation erRight = new DsSelectorLocation(dataFieldName1 + '.' + nameId);
        // The source id selector is recorded in the store's id references.
        queryMapperStore.addIdReference(erRight);

        // Combine them
        whereTerm.setLeftElementField(erLeft);
        whereTerm.setRightElementField(erRight);
        SelectColumnInfo scInfo = new SelectColumnInfo(metaObject, metaAssociation);
        scInfo.setFromAlias(alias);
        scInfo.setSourceAlias(dataFieldName1);
        // The association parent alias is set only when the association's parent equals
        // metaObject.
        if(metaAssociation.getParent().equals(metaObject)){
          scInfo.setAssociationParentAlias(dataFieldName1);
        }
        String nameChild = am.getChildColumnName();
        DsSelectorLocation childLocation = new DsSelectorLocation(alias + "." + nameChild); 
        childLocation.setSecurityColumnNames(scInfo);
        // The same security info object is placed on both the child selector and the join's from
        // location.
        dsFromLocation.setSecurityColumnNames(scInfo);

        // The returned definition selects the association table's child column under the new alias
        // and records the source side's name. It also carries the association and its child type.
        ColumnDefinition colDefNew = new ColumnDefinition(childLocation, joinClauseElement, dataFieldName1);
        colDefNew.setAssociation(metaAssociation);
        colDefNew.setAssociationChild(am.getChild());
        return colDefNew;
    }

    /**
     * An alias is assumed whenever the unique name differs from the last element. Callers then
     * read getAlias instead of the table name.
     */
    private boolean mustUseAlias(FromLocation fromLocation) {
        return !fromLocation.getUniqueName().equals(fromLocation.getLastElement());
    }

}
