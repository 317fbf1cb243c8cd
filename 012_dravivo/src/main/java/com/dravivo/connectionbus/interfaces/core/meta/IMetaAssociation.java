/*
 * Read-only metadata for a named association linking a parent and a child meta object, with an
 * owner setting and its runtime counterpart.
 */
package com.dravivo.connectionbus.interfaces.core.meta;

import java.util.UUID;

public interface IMetaAssociation
{
	public UUID getModelGUID();
	
	public String getName();
	public IMetaObject getParent();
	public IMetaObject getChild();
	public AssociationOwner getOwner();

	public com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation runtimeMetaAssociation();
	
	public static enum AssociationOwner
	{
		DEFAULT,
		BOTH
	}

}
