/*
 * Base for get requests given as query text. It stores the text and renders it in toString
 * together with details from the retrieval schema.
 */
package com.dravivo.connectionbus.retrieve.requests;

import com.dravivo.connectionbus.retrieve.GetRequest;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.ITextGetRequest;

public abstract class TextGetRequest extends GetRequest implements
		ITextGetRequest {
	
	private String query;

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		builder.append(this.getClass().getSimpleName());
		
		builder.append(" (depth = ");
		// Depth falls back to -1 when no retrieval schema is set. Offset and amount appear only
		// when positive, so depth 2, offset 10 and amount 0 give "(depth = 2, offset = 10): ".
		builder.append(this.getRetrievalSchema() != null ? this.getRetrievalSchema().getAssociationDepth() : -1);
		if (this.getRetrievalSchema() != null) {
			IRetrievalSchema schema = this.getRetrievalSchema();
			if (schema.getOffset() > 0) {
				builder.append(", offset = ").append(schema.getOffset());
			} 
			if (schema.getAmount() > 0) {
				builder.append(", amount = ").append(schema.getAmount());
			}
		}
		builder.append("): ");
		// Newlines are turned into spaces so the query text stays on one line.
		builder.append(query.replace("\n", " "));
		
		return builder.toString();
	}

}
