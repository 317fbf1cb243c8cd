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
	 * Whether the user of the context may change the member: a sudo context may, a user when an access rule of the
	 * object's entity (or of a generalization) gives one of its roles write access to the member.
	 */
	boolean hasWriteAccess(IContext context);

	boolean hasReadAccess(IContext context);

	/**
	 * NOT_SET: no value was ever given to the member; SET: a value was given.
	 */
	/**
	 * NORMAL: the member holds its stored value; CHANGED: it was given a value since the object was last stored.
	 */
	enum MemberState {
		NORMAL,
		CHANGED
	}

	enum MemberValueState {
		NOT_SET,
		SET
	}
}
