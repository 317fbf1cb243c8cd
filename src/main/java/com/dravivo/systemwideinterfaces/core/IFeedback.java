package com.dravivo.systemwideinterfaces.core;

import java.util.Map;

/**
 * An instruction for the client that a request (or a microflow run for it) sends back with its answer:
 * refresh objects or classes, open a page, log in, take pushed objects. The client reads its target, its
 * type and its arguments. The enums are Java enums, because callers rebuild them by name (valueOf).
 */
public interface IFeedback {

	Type getType();

	TargetType getTargetType();

	/** The arguments of the instruction by name. */
	Map<String, Object> getParams();

	/** What the client is to do. */
	enum Type {
		REFRESH_OBJECT,
		REFRESH_OBJECT_LIST,
		REFRESH_CLASS,
		OPEN,
		LOGIN,
		PUSH_TO_CLIENT
	}

	/** What the instruction acts on. */
	enum TargetType {
		OBJECT,
		CLASS,
		FORM,
		SYSTEM
	}

	/** Where a page is opened. */
	enum FormTarget {
		CONTENT,
		POPUP
	}
}
