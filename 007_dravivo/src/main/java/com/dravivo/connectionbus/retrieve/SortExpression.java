/*
 * Immutable sort key that pairs a member name with a direction. A missing direction reads as
 * ascending, and equality and hashing use both stored fields.
 */
package com.dravivo.connectionbus.retrieve;

import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;

import java.util.Objects;

public class SortExpression implements ISortExpression {

    private final String memberName;
    private final SortDirection direction;

    public SortExpression(String memberName, SortDirection direction) {
        this.memberName = memberName;
        this.direction = direction;
    }

    @Override
    public SortDirection getDirection() {
        // A null direction given to the constructor is reported as ASC, so callers of this getter
        // never see null.
        return direction == null ? SortDirection.ASC : direction;
    }

    @Override
    public String getMemberName() {
        return memberName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SortExpression)) {
            return false;
        }
        SortExpression that = (SortExpression) obj;
        // Compares the stored direction field, not the value that getDirection reports.
        return Objects.equals(memberName, that.memberName) && Objects.equals(direction, that.direction);
    }

    @Override
    public int hashCode() {
        return Objects.hash(memberName, direction);
    }

}
