package com.dravivo.basis.objectmanagement

import com.dravivo.basis.component.LocalComponent

/**
 * The id of an object rebuilt from its long form (e.g. from the stored state of a background job); the component's
 * core names its entity. Equal to every identifier with the same long.
 */
class DravivoIdentifier(component: LocalComponent, id: Long)
  extends com.dravivo.core.internal.DravivoIdentifier(id, _ => component.core.createDravivoIdentifier(id).getObjectType())
