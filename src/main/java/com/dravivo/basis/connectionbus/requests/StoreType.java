package com.dravivo.basis.connectionbus.requests;

/**
 * The kind of change a store request makes to the objects it carries.
 * A Java enum, because Java callers read the constants as fields and switch on them.
 */
public enum StoreType {
	CREATE,
	UPDATE,
	DELETE,
	READ
}
