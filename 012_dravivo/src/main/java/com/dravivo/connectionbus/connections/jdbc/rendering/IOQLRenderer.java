/*
 * Declares how query objects (select, insert, update and delete statements, and a single select
 * column) are rendered into a QueryStringBuilder, which carries the SQL text together with the
 * parameter values to bind. It also declares ways to render a list of SQLCommand objects and a
 * single value as strings.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering;

import com.dravivo.connectionbus.retrieve.query.oql.DeleteQuery;
import com.dravivo.connectionbus.retrieve.query.oql.InsertQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.List;

public interface IOQLRenderer {
	public QueryStringBuilder render(IContext context, SelectQuery query) throws InvalidQueryException;

	public QueryStringBuilder render(IContext context, InsertQuery query) throws InvalidQueryException;

	/**
	 * Unlike the other statement renderers, this one declares no checked InvalidQueryException, so
	 * callers need not catch it.
	 */
	public QueryStringBuilder render(IContext context, UpdateQuery query);

	public QueryStringBuilder render(IContext context, DeleteQuery query) throws InvalidQueryException;

	QueryStringBuilder render(IContext context, SelectColumn selectColumn);

	public List<String> getAllRenderedQueries(List<SQLCommand> statementList);

	public String getRenderedValue(Object value);

}
