/*
 * Represents an aggregate call over one select column, with an optional DISTINCT flag, alias and
 * leading operator type. Its result type, text form and security column ids come from the wrapped
 * expression. There are two exceptions: COUNT always yields Long, and an override set by
 * setAccessToAll replaces the nested ids. Setters return this so calls can be chained.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.basis.connectionbus.requests.AggregateFunction;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.util.Set;
import java.util.UUID;

/**
 * An aggregation over a select expression
 */
public class AggregateExpr extends SelectColumnBase implements Cloneable {
    private SelectColumn expr;
    private final AggregateFunction aggregateFunction;
    private String alias;
    private OperatorType operatorType;
    private boolean distinctAggregate;
    /**
     * When non-null, this replaces the ids gathered from expr; only setAccessToAll assigns it.
     */
    private Set<UUID> selectColumnIds;

    public AggregateExpr(AggregateFunction aggregateFunction, SelectColumn expr) {
        this.aggregateFunction = aggregateFunction;
        this.expr = expr;
    }

    public SelectColumn getExpr() {
        return this.expr;
    }

    public AggregateExpr setExpr(SelectColumn expr) {
        this.expr = expr;
        return this;
    }

    public AggregateFunction getAggregateFunction() {
        return this.aggregateFunction;
    }

    public final boolean mustDistinctAggregate() {
        return this.distinctAggregate;
    }

    public final AggregateExpr setDistinctAggregate(boolean distinctAggregate) {
        this.distinctAggregate = distinctAggregate;
        return this;
    }

    @Override
    public String getAlias() {
        return this.alias;
    }

    @Override
    public String getUniqueName() {
        // The alias doubles as the unique name, so an aggregate without an alias has a null unique
        // name.
        return alias;
    }

    @Override
    public OperatorType getOperatorType() {
        return operatorType;
    }

    @Override
    public AggregateExpr setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    @Override
    public AggregateExpr setOperatorType(OperatorType operatorType) {
        this.operatorType = operatorType;
        return this;
    }

    @Override
    public IMetaPrimitive.PrimitiveType getPrimitiveType() {
        // COUNT is Long whatever it counts; any other function takes its argument's type, for
        // example a Decimal argument gives Decimal, and with no argument the type is unknown.
        if (AggregateFunction.COUNT.equals(this.aggregateFunction)) {
            return IMetaPrimitive.PrimitiveType.Long;
        } else if (this.expr != null) {
            return this.expr.getPrimitiveType();
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        // Builds text of the form "OP FN(DISTINCT expr) AS alias", where the operator prefix,
        // DISTINCT and the AS part each appear only when set; an empty alias adds no AS part.
        StringBuilder builder = new StringBuilder();
        if (this.operatorType != null) {
            builder.append(operatorType);
            builder.append(' ');
        }
        builder.append(this.aggregateFunction);
        builder.append('(');
        if (this.distinctAggregate) {
            builder.append("DISTINCT ");
        }
        builder.append(this.expr);
        builder.append(')');
        if (getAlias() != null && !getAlias().equals("")) {
            builder.append(" AS ");
            builder.append(getAlias());
        }
        return builder.toString();
    }

    @Override
    public AggregateExpr clone() {
        AggregateExpr copy = (AggregateExpr) super.clone();
        // The wrapped expression is cloned too, so changing the copy's expr leaves this instance
        // untouched.
        copy.expr = this.expr.clone();
        return copy;
    }

    @Override
    public Set<UUID> getSecurityColumnIds() {
        // An override from setAccessToAll wins; otherwise the ids are those of the wrapped
        // expression.
        if (selectColumnIds != null)
            return selectColumnIds;
        else
            return expr.getSecurityColumnIds();
    }

    public AggregateExpr setAccessToAll() {
        this.selectColumnIds = EMPTY_SET;
        return this;
    }
}
