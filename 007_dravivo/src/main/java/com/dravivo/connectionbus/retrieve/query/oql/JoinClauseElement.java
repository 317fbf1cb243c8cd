/*
 * Describes one join step: an operator built from a JoinOperatorType, the joined FromLocation, and
 * an optional WhereClause printed as the ON predicate. It prints as " OP location ON predicate"
 * and takes part in JoinClause equality through its three fields. Cloning copies the location and
 * predicate deeply.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

public class JoinClauseElement implements Cloneable {
    private FromLocation fromLocation;
    private WhereClause whereClause;
    private JoinOperator operator;

    public JoinClauseElement(JoinOperator.JoinOperatorType type) {
        // Each element gets its own JoinOperator, set up with only the type.
        JoinOperator op = new JoinOperator();
        op.setType(type);
        setOperator(op);
    }
    
    /**
     * joinPredicate is stored as the where clause and printed after ON.
     */
    public JoinClauseElement(JoinOperator.JoinOperatorType type, FromLocation fromLocation, WhereClause joinPredicate) {
        JoinOperator op = new JoinOperator();
        op.setType(type);
        setOperator(op);
        this.fromLocation = fromLocation;
        this.whereClause = joinPredicate;
    }

    public FromLocation getFromLocation() {
        return fromLocation;
    }

    public WhereClause getWhereClause() {
        return whereClause;
    }

    public JoinClauseElement setFromLocation(FromLocation fromLocation) {
        this.fromLocation = fromLocation;
        return this;
    }

    public JoinClauseElement setWhereClause(WhereClause whereClause) {
        this.whereClause = whereClause;
        return this;
    }

    public JoinOperator getOperator() {
        return operator;
    }

    public JoinClauseElement setOperator(JoinOperator operator) {
        this.operator = operator;
        return this;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashing covers the same three fields as equals, so equal elements hash alike.
        result = prime * result + ((fromLocation == null) ? 0 : fromLocation.hashCode());
        result = prime * result + ((operator == null) ? 0 : operator.hashCode());
        result = prime * result + ((whereClause == null) ? 0 : whereClause.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        JoinClauseElement other = (JoinClauseElement) obj;
        if (fromLocation == null) {
            if (other.fromLocation != null)
                return false;
        } else if (!fromLocation.equals(other.fromLocation))
            return false;
        if (operator == null) {
            if (other.operator != null)
                return false;
        } else if (!operator.equals(other.operator))
            return false;
        if (whereClause == null) {
            if (other.whereClause != null)
                return false;
        } else if (!whereClause.equals(other.whereClause))
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The leading and trailing spaces let JoinClause concatenate elements directly.
        builder.append(" " + operator.toString() + " ");
        FromLocation fLocation = getFromLocation();
        if (fLocation == null) {
            // Printing requires a location; without one this throws instead of returning text.
            throw new RuntimeException("No from element specified for this join.");
        } else {
            builder.append(fLocation.toString());
        }
        WhereClause predicate = getWhereClause();
        // Without a predicate the ON part is left out; for example location t with no predicate
        // prints as " OP t".
        if (predicate != null) {
            builder.append(" ON ");
            builder.append(predicate.toString());
        }
        return builder.toString();
    }

    @Override
    public JoinClauseElement clone() {
        // The copy gets a fresh operator made from the type alone, so any other state on this
        // element's JoinOperator is not carried over.
        JoinClauseElement copy = new JoinClauseElement(operator.getType());
        // The location and predicate are cloned when present; null ones stay null in the copy.
        if (this.fromLocation != null)
            copy.fromLocation = this.fromLocation.clone();
        if (this.whereClause != null)
            copy.whereClause = this.whereClause.clone();
        return copy;
    }

}
