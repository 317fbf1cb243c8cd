/*
 * A tree node that groups child SQL commands or other descriptions under a text label and has no
 * SQL of its own.
 */
package com.dravivo.connectionbus.modelsynchronization;

import java.util.ArrayList;
import java.util.List;

public class SQLDescription implements ISQLContainer
{
	private List<ISQLContainer> childs = new ArrayList<ISQLContainer>();
	private String description;

	public SQLDescription(String description) {
		this.description = description;
	}

	@Override
	public void addChild(ISQLContainer child) {
		this.childs.add(child);
	}

	public List<ISQLContainer> getChilds() {
		return childs;
	}

	public String getDescription() {
		return description;
	}
}
