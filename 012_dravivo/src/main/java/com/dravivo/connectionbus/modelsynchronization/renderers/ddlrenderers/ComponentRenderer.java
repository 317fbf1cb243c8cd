/*
 * Base for DDL part renderers that stores the DDLRenderer and takes its component once at
 * construction, so renderer must not be null.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import com.dravivo.core.component.LocalComponent;

public abstract class ComponentRenderer
{
	protected DDLRenderer renderer;
	protected final LocalComponent component;

	public ComponentRenderer(DDLRenderer renderer)
	{
		this.renderer = renderer;
		this.component = renderer.getComponent();
	}
}
