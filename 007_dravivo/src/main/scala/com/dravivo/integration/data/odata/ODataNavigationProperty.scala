/*
 * Holds a navigation property's association, parent-side flag and other-end entity.
 */
package com.dravivo.integration.data.odata

import com.dravivo.model.domainmodels.ModelEntity

case class ODataNavigationProperty(name: String, association: String, thisSideIsParent: Boolean, otherSide: ModelEntity)
