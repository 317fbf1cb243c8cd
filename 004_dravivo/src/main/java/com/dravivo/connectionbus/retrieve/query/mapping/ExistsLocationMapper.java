/*
 * Builds an EXISTS-style subquery from a selector path that walks from a location of the original
 * query through alternating associations and meta objects. The static entry point resolves where
 * the path starts: either an alias of the original query or the main from element. It then checks
 * that the rest of the path pairs associations with objects. createExistsQuery selects the first
 * association table's parent column, filtered on the start object's id. The remaining path
 * elements become inner joins, with JoinBuilderState carrying the previous meta object,
 * association mapper and join column from one step to the next.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.DomainModelUtil;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.mapping.AssociationMapper;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;

import java.util.Iterator;
import java.util.Map;

public class ExistsLocationMapper
{
    /**
     * Taken from the store once, so the association lookups and table names in every step use the
     * same mapper.
     */
    private final Mapper mapper;
    private final IQueryMapperStore queryMapperStore;

    /**
     * Private, so each instance serves a single subquery build through the static method.
     */
    private ExistsLocationMapper(IQueryMapperStore queryMapperStore)
    {
        this.queryMapperStore = queryMapperStore;
        this.mapper = queryMapperStore.getMapper();
    }

    public static SubQuery createExistsLocationSubQuery(IQueryMapperStore queryMapperStore, SelectorLocation selectorLocation)
    {
        return new ExistsLocationMapper(queryMapperStore).createExistsLocationSubQuery(selectorLocation);
    }

    /**
     * Resolves the starting from-location and validates the path length before any query objects
     * are built.
     */
    private SubQuery createExistsLocationSubQuery(SelectorLocation selectorLocation)
    {
        // Keyed by alias, so a path whose first element is an alias of the original query starts
        // at that alias's location.
        Map<String, MetaObjectInfo> fromLocations = queryMapperStore.getOriginalQueryFromLocations();
        FromLocation fromLocation = null;
        int size = selectorLocation.size();
        boolean firstElementIsAlias = false;
        String alias = selectorLocation.getFirstElement();
        MetaObjectInfo origMetaObjInfo = fromLocations.get(alias);
        // The first element is not an alias here, so the whole path is read as starting at the
        // main from element and size keeps counting it.
        if (origMetaObjInfo == null)
        {
            FromClauseElement fromClauseElement = queryMapperStore.getMainFromClauseElement();
            if (fromClauseElement instanceof FromLocation)
            {
                fromLocation = (FromLocation) fromClauseElement;
            }
            else
            {
                throw new ConnectionBusRuntimeException("Cannot find from location for given exist location check of '" + alias + "'.");
            }
        }
        else
        {
            // The alias element is consumed, so it is dropped from the count, and the original
            // location is marked as used for attributes.
            firstElementIsAlias = true;
            size--;
            origMetaObjInfo.setUsedForAttributes();
            fromLocation = origMetaObjInfo.getFromLocation();
            if (fromLocation == null)
            {
                throw new ConnectionBusRuntimeException("Cannot find from location for given exist location check of '" + alias + "'.");
            }
        }

        // After an optional alias, the path must be association/object pairs: "p/A/O" has size 3,
        // minus the alias gives 2 and passes, while "A/O/B" gives 3 and is rejected.
        if (size % 2 != 0)
        {
            String message = "The exist-expression path is not correct. The path must begin with an association and end with a meta object.";
            throw new ConnectionBusRuntimeException(message);
        }

        SelectQuery selectQuery = createExistsQuery(selectorLocation, firstElementIsAlias, fromLocation);
        SubQuery subQuery = new SubQuery(selectQuery);
        return subQuery;
    }

    private SelectQuery createExistsQuery(SelectorLocation selectorLocation, boolean firstElementIsAlias, FromLocation fromLocation)
    {
        // The same iterator is later handed to createJoinClause, so whatever this method consumes
        // is not seen by the join builder.
        Iterator<String> iterator = selectorLocation.iterator();
        if (firstElementIsAlias)
        {
            iterator.next(); //skip the first element
        }
        // The first remaining element is always an association of the start object, because of the
        // even-length check done earlier.
        String associationName = iterator.next();
        MetaObjectInfo metaObjectInfo = new MetaObjectInfo(queryMapperStore.getDomainModelUtil(), mapper, fromLocation);
        IMetaObject metaObj = metaObjectInfo.getMetaObject();
        IMetaAssociation metaAssociation = DomainModelUtil.getMetaAssociation(metaObj, associationName);
        if (metaAssociation == null)
        {
            throw new ConnectionBusRuntimeException("Meta object '" + metaObj.getName() + "' doesn't have the association '" + associationName + "'.");
        }

        AssociationMapper associationMapper = new AssociationMapper(mapper, metaAssociation, metaObj);
        String table = associationMapper.getTableName();
        // The parent column of the association table refers back to the start object and is both
        // the selected column and the correlation column.
        SelectorLocation parentSideSelectorLocation = new SelectorLocation(table + "." + associationMapper.getParentColumnName());

        //Handle security by setting the column names.
        SelectColumnInfo parentSideSelectColumnInfo = new SelectColumnInfo(metaAssociation.getParent(), metaAssociation);
        parentSideSelectorLocation.setSecurityColumnNames(parentSideSelectColumnInfo);

        SelectQuery selectQuery = new SelectQuery();
        SelectColumns selectColumns = new SelectColumns(parentSideSelectorLocation);
        selectQuery.setSelectColumns(selectColumns);

        FromLocation fromElement = new FromLocation(table);
        FromClause fromClause = new FromClause(fromElement);
        selectQuery.setFrom(fromClause);

        WhereClause associationWhereClause = new WhereClause();
        WhereTerm associationWhereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
        associationWhereTerm.setLeftElementField(parentSideSelectorLocation);
        // Correlates the subquery with the outer query: association rows count only when their
        // parent column equals the start object's id.
        associationWhereTerm.setRightElementField(metaObjectInfo.getIdLocation());
        associationWhereClause.addItem(associationWhereTerm);
        selectQuery.setWhere(associationWhereClause);

        // The child column becomes the anchor the first join attaches to.
        SelectorLocation childSideSelectorLocation = new SelectorLocation(table + "." + associationMapper.getChildColumnName());
        JoinBuilderState joinBuilderState = new JoinBuilderState();
        joinBuilderState.setPreviousMetaObject(metaObj);
        joinBuilderState.setPreviousAssociationMapper(associationMapper);
        joinBuilderState.setSelectorLocationFromPreviousTable(childSideSelectorLocation);
        JoinClause joinClause = createJoinClause(iterator, joinBuilderState);
        selectQuery.setJoin(joinClause);
        return selectQuery;
    }

    /**
     * Consumes the rest of the path, turning each element into a join element and skipping steps
     * that need no table.
     */
    private JoinClause createJoinClause(Iterator<String> iterator, JoinBuilderState joinBuilderState)
    {
        JoinClause joinClause = new JoinClause();
        // Toggled before each element, so the first element seen is treated as an object, the next
        // as an association, and so on, matching the pairs after the first association.
        boolean nextIsAssociation = true;
        while (iterator.hasNext())
        {
            nextIsAssociation = !nextIsAssociation;
            String nextElement = iterator.next();
            JoinClauseElement joinElement = createJoinClauseElement(nextElement, joinBuilderState, nextIsAssociation);
            // Object steps return null when the named object needs no extra table, and nothing is
            // added then.
            if (joinElement != null)
            {
                joinClause.addElements(joinElement);
            }
        }
        return joinClause;
    }

    /**
     * Builds one join from the previous step's join column and moves the state forward, so the
     * steps must be called in path order.
     */
    private JoinClauseElement createJoinClauseElement(String nextElement, JoinBuilderState joinBuilderState, boolean isAssociation)
    {
        JoinClauseElement joinClauseElement = null;
        SelectorLocation orgFromTableSelectLocation = joinBuilderState.getSelectorLocationFromPreviousTable();
        FromLocation fromLocation = null;
        DsSelectorLocation newFromTableSelectLocation = null;

        if (isAssociation)
        {
            // This is the object named in the preceding object step, or the start object if no
            // object step has run.
            IMetaObject from = joinBuilderState.getPreviousMetaObject();

            IMetaAssociation metaAssociation = DomainModelUtil.getMetaAssociation(from, nextElement);
            if (metaAssociation == null)
            {
                String fromText = from.getName();
                throw new ConnectionBusRuntimeException("Meta object '" + fromText + "' doesn't have the association '" + nextElement + "'.");
            }
            AssociationMapper associationMapper = new AssociationMapper(mapper, metaAssociation, from);
            String newFromTable = associationMapper.getTableName();
            fromLocation = new FromLocation(newFromTable);
            // The new association table joins through its parent column, and its child column
            // becomes the anchor for the next step.
            newFromTableSelectLocation = new DsSelectorLocation(newFromTable + "." + associationMapper.getParentColumnName());
            joinBuilderState.setSelectorLocationFromPreviousTable(new DsSelectorLocation(newFromTable + "." + associationMapper.getChildColumnName()));
            joinBuilderState.setPreviousAssociationMapper(associationMapper);

            //Handle security by setting the column names.
            SelectColumnInfo parentSideSelectColumnInfo = new SelectColumnInfo(metaAssociation.getParent(), metaAssociation);
            // When the association's parent is the object being navigated from, that object's
            // table name is passed as the parent alias for the security columns.
            if (metaAssociation.getParent().equals(joinBuilderState.getPreviousMetaObject()))
            {
                parentSideSelectColumnInfo.setAssociationParentAlias(mapper.getTableName(joinBuilderState.getPreviousMetaObject()));
            }
            fromLocation.setSecurityColumnNames(parentSideSelectColumnInfo);
        }
        else
        {
            MetaObjectInfo metaObjectInfo = new MetaObjectInfo(queryMapperStore.getDomainModelUtil(), mapper, nextElement);
            IMetaObject metaObj = metaObjectInfo.getMetaObject();
            // Set before the checks, so even a skipped object step decides which object the next
            // association is looked up on.
            joinBuilderState.setPreviousMetaObject(metaObj);
            AssociationMapper associationMapper = joinBuilderState.getPreviousAssociationMapper();
            IMetaObject child = associationMapper.getChild();

            if (!metaObj.isSubClassOf(child))
            {
                throw new ConnectionBusRuntimeException("Association '"
                        + associationMapper.getMetaAssociation().getName()
                        + "' has do nothing with the meta object '"
                        + metaObj.getName() + "'.");
            }
            // An object without a super object, or the association's own child, returns null,
            // leaving the anchor on the association's child column so the next join attaches
            // there.
            if (metaObj.getSuperObject() == null)
            {
                return null;
            }

            if (metaObj.equals(child))
            {
                return null;
            }

            // A subclass of the child is joined through its own mapped table, matched on its id,
            // and that id becomes the next anchor.
            String newFromTableName = metaObjectInfo.getMappedObjectName();
            fromLocation = new FromLocation(newFromTableName);
            newFromTableSelectLocation = metaObjectInfo.getIdLocation();
            joinBuilderState.setSelectorLocationFromPreviousTable(newFromTableSelectLocation);
        }

        joinClauseElement = createJoinClauseElement(fromLocation, newFromTableSelectLocation, orgFromTableSelectLocation);
        return joinClauseElement;
    }

    private JoinClauseElement createJoinClauseElement(FromLocation fromLocation, SelectorLocation newFromTableSelectLocation, SelectorLocation orgFromTableSelectLocation)
    {
        JoinClauseElement joinClauseElement;
        // An inner join, so only association and subclass rows that match every step keep the
        // exists subquery true.
        joinClauseElement = new JoinClauseElement(JoinOperator.JoinOperatorType.INNER);
        joinClauseElement.setFromLocation(fromLocation);

        WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
        whereTerm.setLeftElementField(newFromTableSelectLocation);
        whereTerm.setRightElementField(orgFromTableSelectLocation);
        // The previous table's column is registered with the store as an id reference.
        queryMapperStore.addIdReference(orgFromTableSelectLocation);

        WhereClause whereClause = new WhereClause();
        whereClause.addItem(whereTerm);
        joinClauseElement.setWhereClause(whereClause);
        return joinClauseElement;
    }

    /**
     * Inner (non-static) class holding the mutable state shared between successive join steps of
     * one path.
     */
    class JoinBuilderState
    {
        private IMetaObject previousMetaObject;
        private AssociationMapper previousAssociationMapper;
        private SelectorLocation selectorLocationFromPreviousTable;

        public IMetaObject getPreviousMetaObject()
        {
            return previousMetaObject;
        }

        public void setPreviousMetaObject(IMetaObject previousMetaObject)
        {
            this.previousMetaObject = previousMetaObject;
        }

        public AssociationMapper getPreviousAssociationMapper()
        {
            return previousAssociationMapper;
        }

        public void setPreviousAssociationMapper(AssociationMapper previousAssociationMapper)
        {
            this.previousAssociationMapper = previousAssociationMapper;
        }

        public SelectorLocation getSelectorLocationFromPreviousTable()
        {
            return selectorLocationFromPreviousTable;
        }

        public void setSelectorLocationFromPreviousTable(SelectorLocation selectorLocationFromPreviousTable)
        {
            this.selectorLocationFromPreviousTable = selectorLocationFromPreviousTable;
        }
    }

}
