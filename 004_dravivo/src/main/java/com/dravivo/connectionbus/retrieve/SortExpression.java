/*
 * Holds one sort instruction for a retrieval request: the name of the member to sort on and the
 * direction to sort in.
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
        // A null direction is reported as ascending, but equals and hashCode use the stored null.
        // So (name, null) and (name, ASC) return the same direction yet are not equal.
        if (direction == null) {
            return SortDirection.ASC;
        }
        return direction;
    }

    @Override
    public String getMemberName() {
        return memberName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SortExpression)) {
            return false;
        }
        SortExpression that = (SortExpression) o;
        return Objects.equals(memberName, that.memberName) && Objects.equals(direction, that.direction);
    }

    @Override
    public int hashCode() {
        return Objects.hash(memberName, direction);
    }
}
