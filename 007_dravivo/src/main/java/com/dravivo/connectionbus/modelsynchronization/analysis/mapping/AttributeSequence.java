/*
 * Holds a named sequence bound to an Attribute, with a fixed start value and an optional current
 * database value that can be updated later. It can print itself as indented text.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping;

import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil;
import com.dravivo.connectionbus.util.SqlWriter;

public class AttributeSequence {

	private final Attribute attribute;
	private String name;
	private final long startValue;
	/**
	 * Null when no database value is known; the three-argument constructor always passes null.
	 */
	private Long currentDbValue;

	public AttributeSequence(Attribute attribute, String name, long startValue) {
		this(attribute, name, startValue, null);
	}

	public AttributeSequence(Attribute attribute, String name, long startValue, Long dbValueOrNull) {
		// The name is validated before any field is assigned, so if validation throws, no instance
		// is created.
		SqlWriter.validateName(name);

		this.attribute = attribute;
		this.name = name;
		this.startValue = startValue;
		this.currentDbValue = dbValueOrNull;
	}

	public Attribute getAttribute() {
		return attribute;
	}

	public String getName() {
		return name;
	}

	public long getStartValue() {
		return startValue;
	}

	public Long getCurrentDbValue() {
		return currentDbValue;
	}

	public void setCurrentDbValue(Long newValue) {
		currentDbValue = newValue;
	}

	@Override
	public String toString() {
		return this.toString(0);
	}

	/**
	 * Prints the header at the given tab depth and each field on its own line one level deeper;
	 * for example, tabs 0 puts the fields at depth 1.
	 */
	public String toString(int tabs) {
		StringBuilder sb = new StringBuilder();

		WhiteSpaceUtil.addTabs(sb, tabs).append("ATTRIBUTESEQUENCE");

		tabs++;
		WhiteSpaceUtil.addNewLineWithTabs(sb, tabs).append("name: ").append(getName());
		WhiteSpaceUtil.addNewLineWithTabs(sb, tabs).append("start value: ").append(getStartValue());
		WhiteSpaceUtil.addNewLineWithTabs(sb, tabs).append("current value: ").append(getCurrentDbValue());

		return sb.toString();
	}
}
