package com.dravivo.connectionbus.connections.jdbc.rendering.renderSnippets;

import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.systemwideinterfaces.core.IContext;

/**
 * Interface used for rendering various SQL snippets where location is relevant.
 */
public interface ISelectorLocationRenderer {

	/**
	 * Render an orderBy snippet based on a {@link SelectColumn}
	 * 
	 * @param context the current context
	 * @param queryBuilder the QueryStringBuilder for the current SELECT query
	 * @param column the column used as the order by column.
	 * @throws InvalidQueryException 
	 */
	public void renderOrderByTermField(IContext context, QueryStringBuilder queryBuilder, SelectColumn column) throws InvalidQueryException;
}
