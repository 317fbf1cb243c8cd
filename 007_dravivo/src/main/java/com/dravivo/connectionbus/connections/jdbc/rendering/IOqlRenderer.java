/*
 * Declares how OQL select, insert, update and delete queries and single select columns are
 * rendered into QueryStringBuilder results, which carry SQL text and parameter values. Only the
 * select, insert and delete overloads may throw InvalidQueryException. It also declares rendering
 * of SQLCommand lists and single values, and a prettify switch.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.retrieve.query.oql.DeleteQuery;
import com.dravivo.connectionbus.retrieve.query.oql.InsertQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;

import java.util.List;

public interface IOqlRenderer {
	public QueryStringBuilder render(SelectQuery query) throws InvalidQueryException;
	public QueryStringBuilder render(InsertQuery query) throws InvalidQueryException;
	public QueryStringBuilder render(UpdateQuery query);
	public QueryStringBuilder render(DeleteQuery query) throws InvalidQueryException;
	public QueryStringBuilder render(SelectColumn column);

	public List<String> getAllRenderedQueries(List<SQLCommand> sqlStringDefinitions);
	public String getRenderedValue(Object value);
	public void setPrettify(boolean prettify);
}
