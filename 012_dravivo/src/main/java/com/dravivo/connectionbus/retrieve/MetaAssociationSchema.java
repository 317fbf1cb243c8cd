/*
 * Pairs a meta-association name with the retrieval schema to apply to it, and returns both
 * unchanged through the IMetaAssociationSchema getters.
 */
package com.dravivo.connectionbus.retrieve;

import com.dravivo.systemwideinterfaces.connectionbus.requests.IMetaAssociationSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;

public class MetaAssociationSchema implements IMetaAssociationSchema
{

	private String metaAssociationName;
	private IRetrievalSchema retrievalSchema;

	public MetaAssociationSchema(String metaAssociationName, IRetrievalSchema retrievalSchema)
	{
		this.metaAssociationName = metaAssociationName;
		this.retrievalSchema = retrievalSchema;
	}

	@Override
	public String getMetaAssociationName()
	{
		return metaAssociationName;
	}

	@Override
	public IRetrievalSchema getRetrievalSchema()
	{
		return this.retrievalSchema;
	}

	/**
	 * Renders as the bare name, leaving the schema out of the string form.
	 */
	@Override
	public String toString()
	{
		return metaAssociationName;
	}

}
