/*
 * Marks nodes of a tree of SQL commands and descriptions that accept children.
 */
package com.dravivo.connectionbus.modelsynchronization;

public interface ISQLContainer {
	public void addChild(ISQLContainer child);
}
