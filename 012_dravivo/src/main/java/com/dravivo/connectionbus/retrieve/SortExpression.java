/*
 * Pairs a member name with a sort direction for ordering retrieved rows; both can be changed
 * through setters, and a missing direction reads as ascending.
 */
package com.dravivo.connectionbus.retrieve;

import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;

public class SortExpression implements ISortExpression {

	private String memberName;
	private SortDirection direction;
		
	public SortExpression(String memberName, SortDirection direction) {
		this.memberName = memberName;
		this.direction = direction;
	}
	
	@Override
	public SortDirection getDirection() {
		// A null direction, whether from the constructor or setDirection, is reported as
		// ascending.
		if (direction == null)
			return SortDirection.ASC;
		return direction;
	}

	@Override
	public String getMemberName() {
		return memberName;
	}
	
	public void setDirection(SortDirection direction) {
		this.direction = direction;
	}
	
	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}
}
