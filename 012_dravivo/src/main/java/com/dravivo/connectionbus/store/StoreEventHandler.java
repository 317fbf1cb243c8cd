package com.dravivo.connectionbus.store;

import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

/**
 * Only subtypes of System.FileDocument get delete handling.
 */
public class StoreEventHandler {

    /**
     * Objects of other types need no extra work on delete.
     */
    public static void onDeleteObject(LocalComponent component, IContext context, IDravivoObject object) {
        // File documents need their stored file deleted as well.
        if (component.core().isSubClassOf("System.FileDocument", object.getType())) {
            component.fileProcessor().deleteFile(context, object);
        }
    }

    /**
     * Check whether this type has a delete event. It basically just checks if
     * the type is a subclass of System.FileDocument, because that's the only
     * handled case.
     * 
     * @param core
     * @param metaObject
     * @return true if a delete event is attached to this object, false
     *         otherwise.
     */
    public static boolean hasDeleteEvent(ICore core, IMetaObject metaObject) {
        // This must use the same check as onDeleteObject so the two methods stay consistent.
        return core.isSubClassOf("System.FileDocument", metaObject.getName());
    }
}
