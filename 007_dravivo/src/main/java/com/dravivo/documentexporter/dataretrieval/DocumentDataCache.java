package com.dravivo.documentexporter.dataretrieval;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.datastorage.XPathQuery;
import com.dravivo.documentexporter.model.documenttemplates.ModelDataGrid;
import com.dravivo.documentexporter.model.documenttemplates.ModelDataView;
import com.dravivo.documentexporter.model.documenttemplates.ModelDynamicImageViewer;
import com.dravivo.documentexporter.model.documenttemplates.ModelDynamicLabel;
import com.dravivo.documentexporter.model.documenttemplates.ModelGridSortBar;
import com.dravivo.documentexporter.model.documenttemplates.ModelGridSortItem;
import com.dravivo.documentexporter.model.documenttemplates.ModelTemplateGrid;
import com.dravivo.documentexporter.model.documenttemplates.ModelWidget;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.util.paths.AttributePath;
import com.dravivo.util.paths.MetaObjectPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scala.jdk.javaapi.CollectionConverters;

/**
 * Document data retrieval.
 *
 * Widgets inside the document template might retrieve their data via input
 * parameters, microflow datasources or associations.
 *
 * A cache needs to be kept to avoid duplicate retrievals.
 *
 */
public class DocumentDataCache {
    private final IContext context;
    private final Map<String, List<IDravivoObject>> inputParameters;
    private final Map<IDravivoIdentifier, IDravivoObject> objectsById;

    private final InternalCore core;

    public DocumentDataCache(LocalComponent api, IContext context, Map<String, List<IDravivoObject>> inputParameters) {
        this.core = api.core();
        this.context = context;
        this.inputParameters = inputParameters;

        // Seeds the cache with all input parameter objects; an object present in several lists
        // ends up as one entry.
        this.objectsById = new HashMap<>();
        for (List<IDravivoObject> objects : inputParameters.values())
            for (IDravivoObject object : objects)
                this.objectsById.put(object.getId(), object);
    }

    /**
     * Get object for data view
     *
     * Can either be obtained using the dataview datasource or via the context
     * object.
     */
    public IDravivoObject getDataviewObject(Long contextObjectId, ModelDataView view) {
        // An input parameter named after the view takes precedence over any datasource. A null or
        // empty list gives null, and more than one object is an error.
        if (this.inputParameters.containsKey(view.name())) {
            List<IDravivoObject> objects = this.inputParameters.get(view.name());
            if (objects == null || objects.size() == 0)
                return null;
            if (objects.size() > 1)
                throw new DravivoRuntimeException("Expected one object for dataview " + view.name());
            return objects.get(0);
        }

        // Without a context object there is nothing to retrieve from, so the view gets no object.
        IDravivoObject contextObject = getContextObject(contextObjectId);
        if (contextObject == null)
            return null;

        try {
            String microflowName = view.microflow();
            IDravivoObject object = null;
            // A non-empty microflow name wins over the entity path; its result is cast to a single
            // object.
            if (!microflowName.isEmpty()) {
                IDravivoObject result = (IDravivoObject) this.executeMicroflow(microflowName, contextObject);
                object = result;
            } else {
                MetaObjectPath path = MetaObjectPath.apply(view.entityPath());
                if (!path.isReferencePath())
                    throw new DravivoRuntimeException("No datasource found for retrieving data for nested dataview " + view.name());
                List<IDravivoObject> objects = this.core.retrieveByPath(this.context, contextObject, path.associationPath());
                // Zero objects gives null, one gives that object, more is an error.
                if (objects.size() == 1)
                    object = objects.get(0);
                else if (objects.size() > 1)
                    throw new DravivoRuntimeException("Expected 1 object but retrieved " + objects.size() + " while retrieving data for nested dataview " + view.name());
            }
            return object;
        } catch (CoreException e) {
            throw new DravivoRuntimeException(e);
        }
    }

    /**
     * Get a list of objects for a data grid or template grid
     *
     * Can either be obtained using the datasource or needs to be retrieved via
     * the context object given the entity path.
     */
    public List<IDravivoObject> getGridObjects(Long contextObjectId, ModelWidget grid) {
        if (this.inputParameters.containsKey(grid.name())) {
            List<IDravivoObject> objects = this.inputParameters.get(grid.name());
            // A null list becomes a new empty list; otherwise the parameter's own list is
            // returned.
            return objects == null ? new ArrayList<IDravivoObject>() : objects;
        }

        IDravivoObject contextObject = getContextObject(contextObjectId);
        if (contextObject == null)
            return new ArrayList<IDravivoObject>();

        String microflowName = "";
        String entityPath = "";
        ModelGridSortBar sortbar = null;
        if (grid instanceof ModelDataGrid) {
            ModelDataGrid datagrid = (ModelDataGrid) grid;
            microflowName = datagrid.microflow();
            entityPath = datagrid.entityPath();
            sortbar = datagrid.sortBar();
        } else if (grid instanceof ModelTemplateGrid) {
            ModelTemplateGrid templateGrid = (ModelTemplateGrid) grid;
            microflowName = templateGrid.microflow();
            entityPath = templateGrid.entityPath();
            sortbar = templateGrid.sortBar();
        } else {
            throw new IllegalArgumentException("grid is not a data grid or template grid");
        }

        try {
            List<IDravivoObject> objects;
            MetaObjectPath path = MetaObjectPath.apply(entityPath);
            if (!microflowName.isEmpty()) {
                objects = (List<IDravivoObject>) this.executeMicroflow(microflowName, contextObject);
            } else if (!path.isReferencePath()) {
                throw new DravivoRuntimeException("no datasource found for retrieving data for nested datagrid " + grid.name());
            } else if (sortbar.sortItems().size() > 0) {
                LinkedHashMap<String, String> sortOrderMap = new LinkedHashMap<String, String>();
                for (ModelGridSortItem item : (List<ModelGridSortItem>) (List) CollectionConverters.asJava(sortbar.sortItems())) {
                    sortOrderMap.put(AttributePath.apply(item.attributePath()).sortOrderPath(), item.sortOrder().toString());
                }
                objects = getObjectsUsingXPath(path, sortOrderMap, contextObject);
            } else if (isReversedPath(contextObject, path)) {
                // A one-step reversed path can be retrieved directly. A longer one needs an XPath
                // query, which only works when the context object and every entity on the path are
                // persistable.
                if (path.steps().size() == 1) {
                    objects = core.retrieveByPath(this.context, contextObject, path.associationPath(), path.endMetaObjectName(), false);
                } else if (!contextObject.getMetaObject().isPersistable() || hasNPEsOnPath(path)) {
                    throw new DravivoRuntimeException("Can not obtain objects for grid " + grid.name() + " because the template defines a reversed n-deep path with nonpersistent objects");
                } else {
                    objects = getObjectsUsingXPath(path, new LinkedHashMap<String, String>(), contextObject);
                }
            } else {
                // Forward paths are walked object by object through the cache.
                objects = getReferredObjects(contextObject, path);
            }
            return objects;
        } catch (CoreException e) {
            throw new DravivoRuntimeException(e);
        }
    }

    /**
     * Determine if the path 'reverses' along path.
     */
    private boolean isReversedPath(IDravivoObject object, MetaObjectPath path) {
        String associationName = path.steps().head().associationName();
        // The path is reversed when the context object's entity is not the parent side of the
        // first association.
        return object.getMetaObject().getMetaAssociationParent(associationName) == null;
    }

    /**
     * A query cannot be performed over a path with NPEs.
     */
    private boolean hasNPEsOnPath(MetaObjectPath path) {
        for (MetaObjectPath.Step step : (List<MetaObjectPath.Step>) (List) CollectionConverters.asJava(path.steps())) {
            if (!this.core.getMetaObject(step.metaObjectName()).isPersistable())
                return true;
        }
        return false;
    }

    /**
     * Get dynamic image object
     *
     * Retrieval via the context object walking down the path.
     *
     * @throws CoreException
     */
    public IDravivoObject getDynamicImageObject(Long contextObjectId, ModelDynamicImageViewer image) throws CoreException {
        IDravivoObject contextObject = getContextObject(contextObjectId);
        if (contextObject == null)
            return null;
        IDravivoObject object = getObjectByPath(contextObject, image.entityPath(), false);
        return object;
    }

    /**
     * Get dynamic label object
     *
     * Retrieval via the context object walking down the path.
     *
     * @throws CoreException
     */
    public IDravivoObject getDynamicLabelObject(Long contextObjectId, ModelDynamicLabel label) throws CoreException {
        IDravivoObject contextObject = getContextObject(contextObjectId);
        if (contextObject == null)
            return null;
        IDravivoObject object = getObjectByPath(contextObject, label.attributePath(), true);
        return object;
    }

    /**
     * Get the context object based on the context object ID.
     */
    public IDravivoObject getContextObject(Long contextObjectId) {
        if (contextObjectId == null)
            return null;
        return this.getObject(this.core.createDravivoIdentifier(contextObjectId));
    }

    /**
     * Get actual members (possibly nested) for datagrid column (including
     * reference sets).
     *
     * @throws CoreException
     */
    public List<IDravivoObjectMember<?>> getDataGridColumnMembers(IDravivoObject contextObject, AttributePath path) throws CoreException {
        // The attribute path is expected to contain an entity path; get() is called on it
        // unconditionally.
        List<MetaObjectPath.Step> steps = (List<MetaObjectPath.Step>) (List) CollectionConverters.asJava(path.metaObjectPath().get().steps());

        IDravivoObject processedObject = contextObject;
        boolean singleObject = true;
        List<IDravivoObjectMember<?>> members = new ArrayList<>();
        for (MetaObjectPath.Step step : steps) {
            String name = step.associationName();
            // A single reference is followed to the next object, and a null reference ends the
            // walk with no member. A reference set adds the attribute member of each referenced
            // object straight away and leaves processedObject where it is.
            IDravivoObjectMember<?> member = processedObject.getMember(context, name);
            if (member instanceof DravivoObjectReference) {
                singleObject = true;
                IDravivoIdentifier value = (IDravivoIdentifier) processedObject.getValue(context, name);
                if (value == null) {
                    processedObject = null;
                    break;
                }
                processedObject = this.getObject(value);
                if (processedObject == null)
                    break;
            } else if (member instanceof DravivoObjectReferenceSet) {
                singleObject = false;
                List<IDravivoIdentifier> objectIds = (List<IDravivoIdentifier>) processedObject.getValue(context, name);
                if (objectIds == null)
                    continue;

                List<IDravivoObject> objects = Lists.newArrayList();
                // Ids already cached are removed from objectIds, so retrieveIdList only fetches
                // the rest. Cached objects come first in the result.
                for (Iterator<IDravivoIdentifier> iter = objectIds.iterator(); iter.hasNext(); ) {
                    IDravivoIdentifier id = iter.next();
                    if (this.objectsById.containsKey(id)) {
                        objects.add(this.objectsById.get(id));
                        iter.remove();
                    }
                }
                objects.addAll(this.core.retrieveIdList(context, objectIds));
                for (IDravivoObject object : objects) {
                    members.add(object.getMember(context, path.attributeName()));
                }
            }
        }

        // The processed object's member is only added when the last association step handled was a
        // single reference, or there were no steps.
        if (singleObject && processedObject != null) {
            members.add(processedObject.getMember(context, path.attributeName()));
        }
        return members;
    }

    /**
     * Retrieve single object via the given path
     *
     * This retrieval is done based on the model + object, meaning it is possible to cross
     * non persistable parts.
     *
     * @param isAttribute whether the path points to an attribute
     * @throws CoreException
     */
    private IDravivoObject getObjectByPath(IDravivoObject contextObject, String pathString, boolean isAttribute) throws CoreException {
        MetaObjectPath path;
        if (isAttribute) {
            AttributePath attributePath = AttributePath.apply(pathString);
            MetaObjectPath metaObjectPath = attributePath.metaObjectPath().get();
            path = metaObjectPath;
        } else {
            path = MetaObjectPath.apply(pathString);
        }
        // A path without references points at the context object itself.
        if (!path.isReferencePath())
            return contextObject;
        List<IDravivoObject> objects = this.getReferredObjects(contextObject, path);
        // None gives null, one gives that object, more is an error.
        if (objects.size() > 1)
            throw new DravivoRuntimeException("Expected 1 object but retrieved " +
                    objects.size() + " while retrieving associated data for object " + contextObject + " on path " + path);

        return objects.size() > 0 ? objects.get(0) : null;
    }

    /**
     * Get referred objects.
     *
     * Based on the given object and path retrieve referenced objects to get to
     * the final destination object.
     *
     * Certain parts can be included in the cache or are taken from the cache.
     *
     * Note: Consider a datagrid based on 'A/B/C', of all linked 'C' objects
     * only a fraction will be retrieved because the intermediate 'B' objects
     * are limited.
     *
     * @throws CoreException
     */
    private List<IDravivoObject> getReferredObjects(IDravivoObject startObject, MetaObjectPath path) throws CoreException {
        // Holds intermediate objects found during this one walk only.
        Map<IDravivoIdentifier, IDravivoObject> objectCache = Maps.newHashMap();
        Set<IDravivoIdentifier> referenceIds = collectReferenceIds(startObject, path, objectCache);


        // Obtain list of objects which belong to referenceIds.
        List<IDravivoObject> referredObjects = Lists.newArrayList();

        // Ids resolvable from either cache are taken out, so only unknown ids go to
        // retrieveIdList.
        for (Iterator<IDravivoIdentifier> iter = referenceIds.iterator(); iter.hasNext(); ) {
            IDravivoIdentifier id = iter.next();
            if (objectCache.containsKey(id)) {
                referredObjects.add(objectCache.get(id));
                iter.remove();
            } else if (this.objectsById.containsKey(id)) {
                referredObjects.add(this.getObject(id));
                iter.remove();
            }
        }
        // Fetched objects are added to the shared cache for later calls. The result lists cached
        // objects first, then fetched ones.
        List<IDravivoObject> objects = this.core.retrieveIdList(this.context, Lists.newArrayList(referenceIds));
        for (IDravivoObject object : objects) {
            this.objectsById.put(object.getId(), object);
        }

        referredObjects.addAll(objects);

        return referredObjects;
    }

    /**
     * Get reference identifiers based on given start object and path.
     *
     * Certain objects can be retrieved from the cache. Other objects needs to
     * be remembered in the cache.
     *
     * When walking along the association the definition of the path needs to
     * be adhered to (read access for example needs to be checked).
     */
    private Set<IDravivoIdentifier> collectReferenceIds(IDravivoObject startObject, MetaObjectPath path, Map<IDravivoIdentifier, IDravivoObject> objects) {
        Set<IDravivoIdentifier> ids = Sets.newHashSet();
        IDravivoObject object = startObject;
        for (Iterator<MetaObjectPath.Step> iter = ((List<MetaObjectPath.Step>) (List) CollectionConverters.asJava(path.steps())).iterator(); iter.hasNext(); ) {
            MetaObjectPath.Step step = iter.next();

            String name = step.associationName();
            IDravivoObjectMember<?> member = object.getMember(context, name);
            // Ids are only collected at the last step, so stopping here for an unreadable
            // association yields an empty set.
            if (!member.hasReadAccess(context)) {
                // this would not be shown in the template.
                break;
            }

            Object value = member.getValue(context);
            // A null value or a value of an unexpected entity ends the walk, again with no ids.
            if (value == null || !hasValidReferenceValueType(step, value)) {
                break;
            }

            // The last step may hold one id or, for a reference set, a list of ids. Every earlier
            // step is treated as a single reference.
            if (!iter.hasNext()) {
                if (value instanceof IDravivoIdentifier) {
                    ids.add((IDravivoIdentifier) value);
                } else if (value instanceof List) {
                    ids.addAll((List<IDravivoIdentifier>) value);
                }
            } else {
                if (objects.containsKey(value)) {
                    object = objects.get(value);
                } else {
                    object = this.getObject((IDravivoIdentifier) value);
                    if (object == null)
                        break;
                    objects.put(object.getId(), object);
                }
            }
        }
        return ids;
    }

    /**
     * Validate reference value type based on path step.
     */
    private boolean hasValidReferenceValueType(MetaObjectPath.Step step, Object value) {
        // Only a single identifier carries an entity type to check, so lists pass unchecked.
        if (!(value instanceof IDravivoIdentifier)) // for reference sets we cannot perform this check as we don't have a single ID
            return true;
        // The referenced object's entity must be the step's entity or a specialisation of it.
        return this.core.getMetaObject(((IDravivoIdentifier) value).getObjectType()).isSubClassOf(step.metaObjectName());
    }

    /**
     * Get objects based on XPath.
     *
     * @param sortOrders map of [attributePath : sortDirection]
     * @throws CoreException
     */
    private List<IDravivoObject> getObjectsUsingXPath(MetaObjectPath path, LinkedHashMap<String, String> sortOrders, IDravivoObject object) throws CoreException {
        String rootEntity = path.startMetaObjectName();
        String path2 = path.stepsPath();
        // Example: root entity "Mod.Order" and object id 42 give "//Mod.Order[id='42']/" followed
        // by the path's steps.
        String xpath = String.format("//%s[%s='%s']/%s", rootEntity, "id", object.getId().toLong(), path2);

        XPathQuery query = this.core.createXPathQuery(xpath);
        // Sorts are added in map order. A direction that parses to ASC sorts ascending; anything
        // else sorts descending.
        sortOrders.forEach((attributePath, sortOrder) -> query.addSort(attributePath, ISortExpression.SortDirection.parse(sortOrder) == ISortExpression.SortDirection.ASC));
        return query.execute(this.context);
    }

    /**
     * Convenience method to get object from cache.
     *
     * When the object is not in the cache retrieve it and insert it in the
     * cache for later usage.
     */
    private IDravivoObject getObject(IDravivoIdentifier id) {
        if (!this.objectsById.containsKey(id)) {
            // The result is stored even when null, so an id is retrieved at most once per cache
            // instance.
            IDravivoObject object = this.core.retrieveId(this.context, id);
            this.objectsById.put(id, object);
        }
        return this.objectsById.get(id);
    }


    /**
     * Call microflow with a single object argument.
     */
    private <R> R executeMicroflow(String microflowName, IDravivoObject contextObject) throws CoreException {
        try {
            Map<String, ?> inputParameters = this.core.getInputParameters(microflowName);
            // The microflow must declare exactly one parameter; the context object is passed under
            // that parameter's name, whatever it is.
            if (inputParameters.size() != 1)
                throw new DravivoRuntimeException("The microflow " + microflowName + " should have a single parameter of type " + contextObject.getType() + ".");
            return (R) this.core.microflowCall(microflowName).withParam(inputParameters.keySet().iterator().next(), contextObject).execute(this.context);
        } catch (Exception e) {
            throw new CoreException(e);
        }
    }
}
