package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

import org.apache.commons.lang3.SystemUtils;

/**
 * Utility class for rendering white space. Supports both newlines and tabs.
 */
public class WhiteSpaceUtil
{
	private final static char	TAB			= '\t';
	private final static String	NEWLINE		= SystemUtils.LINE_SEPARATOR;
	/**
	 * The newline and tab pair is built once so it is not concatenated on every call.
	 */
	private final static String	NEWLINETAB	= NEWLINE + WhiteSpaceUtil.TAB;

	/**
	 * @param builder
	 *            The builder to append a tab to
	 * @return the builder with a tab appended
	 */
	public static StringBuilder addTab(StringBuilder builder)
	{
		return builder.append(TAB);
	}

	/**
	 * @param builder
	 *            The builder to append a newline to
	 * @return the builder with a newline appended
	 */
	public static StringBuilder addNewLine(StringBuilder builder)
	{
		return builder.append(NEWLINE);
	}

	/**
	 * @param builder
	 *            The builder to append a newline and a tab to
	 * @return the builder with a newline and a tab appended
	 */
	public static StringBuilder addNewLineWithTab(StringBuilder builder)
	{
		return builder.append(NEWLINETAB);
	}

	/**
	 * @param builder
	 *            The builder to append tabs to
	 * @param amount
	 *            The amount of tabs to add
	 * @return The builder with <code>amount</code> tabs appended
	 */
	public static StringBuilder addTabs(StringBuilder builder, int amount)
	{
		// A zero or negative amount appends nothing.
		for (int i = 0; i < amount; i++)
			builder.append(TAB);
		return builder;
	}

	/**
	 * @param builder
	 *            The builder to append a newline and tabs to
	 * @param amount
	 *            The amount of tabs to add
	 * @return the builder with a newline and <code>amount</code> tabs appended
	 */
	public static StringBuilder addNewLineWithTabs(StringBuilder builder, int amount)
	{
		// The newline comes before the tabs, so the tabs indent the next line.
		builder.append(NEWLINE);
		return addTabs(builder, amount);
	}
}
