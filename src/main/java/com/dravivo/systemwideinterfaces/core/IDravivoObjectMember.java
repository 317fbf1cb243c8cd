package com.dravivo.systemwideinterfaces.core;

/**
 * One attribute or association member of an object, holding a value of type T.
 */
public interface IDravivoObjectMember<T> {

	String getName();

	T getValue(IContext context);

	MemberValueState getMemberValueState(IContext context);

	/**
	 * A virtual member is computed and not stored in the database.
	 */
	boolean isVirtual();

	/**
	 * NOT_SET: no value was ever given to the member; SET: a value was given.
	 */
	enum MemberValueState {
		NOT_SET,
		SET
	}
}
