/*
 * Holds one parameter value of one of three kinds, chosen by the constructor used and recorded in
 * parameterType: a plain value, a list or a range. Only the fields of that kind are set; the
 * others stay null. The range constructor turns the extreme value of a numeric type into null to
 * mark an open bound.
 */
package com.dravivo.connectionbus.retrieve.parameters;

import java.util.List;

public class ParameterValueInfo {
	
	private ParameterType parameterType;
	
	private Object value;
	
	private List<Object> collectionValues;
	
	private Object rangeValue1;
	private Object rangeValue2;

	public ParameterValueInfo(Object value) {
		this.value = value;
		this.parameterType = ParameterType.COMMON;
	}

	/**
	 * Overloads are chosen by static type, so a List passed through a variable of type Object
	 * reaches the single value constructor and is stored as COMMON.
	 */
	public ParameterValueInfo(List<Object> values) {
		this.collectionValues = values;
		this.parameterType = ParameterType.COLLECTION;
	}

	/**
	 * Bound checks depend on the boxed type: (Integer.MIN_VALUE, 10) is stored as (null, 10) and
	 * (5L, Long.MAX_VALUE) as (5, null), but a Long holding Integer.MIN_VALUE stays as given, and
	 * a lower bound at its type's maximum is kept.
	 */
	public ParameterValueInfo(Object rangeValue1, Object rangeValue2) {
		if ((rangeValue1 instanceof Double && rangeValue1.equals(Double.NEGATIVE_INFINITY)) ||
			(rangeValue1 instanceof Float && rangeValue1.equals(Float.NEGATIVE_INFINITY)) ||
			(rangeValue1 instanceof Long && rangeValue1.equals(Long.MIN_VALUE)) ||
			(rangeValue1 instanceof Integer && rangeValue1.equals(Integer.MIN_VALUE))) {
			rangeValue1 = null;
		}
		if ((rangeValue2 instanceof Double && rangeValue2.equals(Double.POSITIVE_INFINITY)) ||
			(rangeValue2 instanceof Float && rangeValue2.equals(Float.POSITIVE_INFINITY)) ||
			(rangeValue2 instanceof Long && rangeValue2.equals(Long.MAX_VALUE)) ||
			(rangeValue2 instanceof Integer && rangeValue2.equals(Integer.MAX_VALUE))) {
			rangeValue2 = null;
		}
		this.rangeValue1 = rangeValue1;
		this.rangeValue2 = rangeValue2;
		this.parameterType = ParameterType.RANGE;
	}
	
	public final Object getValue() {
		return this.value;
	}

	public final List<Object> getCollectionValues() {
		return this.collectionValues;
	}

	public final Object getRangeValue1() {
		return rangeValue1;
	}

	public final Object getRangeValue2() {
		return rangeValue2;
	}

	public final ParameterType getParameterType() {
		return this.parameterType;
	}
	
}
