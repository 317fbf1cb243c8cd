/*
 * Models an OQL CASE expression: an optional switch expression, an ordered list of WHEN/THEN pairs
 * added through addWhen, and an optional ELSE. Its result type comes from the first THEN that is
 * neither null nor ValueNull, and otherwise from ELSE. Cloning copies every sub-expression deeply.
 * Security column ids are the union over all parts, and the result collapses to null as soon as
 * any part reports null.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * A case expression in OQL.
 *
 */
public class CaseExpr extends SelectColumnBase implements Cloneable {

    /**
     * One WHEN/THEN pair; its constructor is private, so outside code obtains clauses only through
     * CaseExpr.addWhen.
     */
    public static class WhenClause implements Cloneable {
        private SelectColumn whenExpr;
        private SelectColumn thenExpr;

        private WhenClause(SelectColumn whenExpr, SelectColumn thenExpr) {
            this.whenExpr = whenExpr;
            this.thenExpr = thenExpr;
        }

        public SelectColumn getWhenExpr() {
            return whenExpr;
        }

        public WhenClause setWhenExpr(SelectColumn whenExpr) {
            this.whenExpr = whenExpr;
            return this;
        }

        public SelectColumn getThenExpr() {
            return thenExpr;
        }

        public WhenClause setThenExpr(SelectColumn thenExpr) {
            this.thenExpr = thenExpr;
            return this;
        }

        @Override
        protected WhenClause clone() {
            // Both sides are cloned so the new clause shares no expression with the original.
            return new WhenClause(whenExpr.clone(), thenExpr.clone());
        }
    }

    private String alias;
    private OperatorType operatorType;
    private SelectColumn switchExpr;
    /**
     * Kept in insertion order, which is the order the branches are printed and searched for a
     * result type.
     */
    private List<WhenClause> whenClauses = new ArrayList<>();
    private SelectColumn elseExpr;

    public SelectColumn getSwitchExpr() {
        return this.switchExpr;
    }

    public CaseExpr setSwitchExpr(SelectColumn switchExpr) {
        this.switchExpr = switchExpr;
        return this;
    }

    public SelectColumn getElseExpr() {
        return this.elseExpr;
    }

    public CaseExpr setElseExpr(SelectColumn elseExpr) {
        this.elseExpr = elseExpr;
        return this;
    }

    /**
     * Returns the live list, so changes made through it alter this expression.
     */
    public List<WhenClause> getWhenClauses() {
        return this.whenClauses;
    }

    public CaseExpr addWhen(SelectColumn whenExpr, SelectColumn thenExpr) {
        this.whenClauses.add(new WhenClause(whenExpr, thenExpr));
        return this;
    }

    @Override
    public String getAlias() {
        return this.alias;
    }

    @Override
    public String getUniqueName() {
        return alias;
    }

    @Override
    public OperatorType getOperatorType() {
        return operatorType;
    }

    @Override
    public CaseExpr setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    @Override
    public CaseExpr setOperatorType(OperatorType operatorType) {
        this.operatorType = operatorType;
        return this;
    }

    @Override
    public IMetaPrimitive.PrimitiveType getPrimitiveType() {
        // Return the type of the first non-null then column or else element
        for (CaseExpr.WhenClause clause : this.whenClauses) {
            // ValueNull branches are skipped so that a literal NULL result does not fix the type;
            // for example "WHEN a THEN NULL WHEN b THEN amount" takes the type of amount.
            if (clause.getThenExpr() != null && !(clause.getThenExpr() instanceof ValueNull)) {
                return clause.getThenExpr().getPrimitiveType();
            }
        }
        if (this.elseExpr != null) {
            return this.elseExpr.getPrimitiveType();
        } else {
            // With no typed THEN and no ELSE, the type is unknown.
            return null;
        }
    }

    @Override
    public String toString() {
        // Builds text like "CASE s WHEN a THEN b ELSE c END", with the switch and ELSE parts only
        // when present and the operator type in front when set; the alias is not printed.
        StringBuilder builder = new StringBuilder();
        if (this.operatorType != null) {
            builder.append(operatorType);
            builder.append(' ');
        }
        builder.append("CASE");
        if (this.getSwitchExpr() != null) {
            builder.append(' ').append(this.getSwitchExpr());
        }
        for (CaseExpr.WhenClause clause : this.getWhenClauses()) {
            builder.append(" WHEN ").append(clause.getWhenExpr());
            builder.append(" THEN ").append(clause.getThenExpr());
        }
        if (this.getElseExpr() != null) {
            builder.append(" ELSE ").append(this.getElseExpr());
        }
        builder.append(" END");
        return builder.toString();
    }

    @Override
    public CaseExpr clone() {
        CaseExpr copy = (CaseExpr) super.clone();
        copy.switchExpr = this.switchExpr == null ? null : this.switchExpr.clone();
        // Each clause is rebuilt through WhenClause.clone, giving the copy its own list and its
        // own expressions.
        copy.whenClauses = this.whenClauses.stream().map(WhenClause::clone).collect(Collectors.toList());
        copy.elseExpr = this.elseExpr == null ? null : this.elseExpr.clone();
        return copy;
    }

    @Override
    public Set<UUID> getSecurityColumnIds() {
        // A LinkedHashSet keeps first-seen order and drops ids repeated across parts.
        Set<UUID> securityColumnIds = new LinkedHashSet<>();
        if (switchExpr != null) {
            Set<UUID> securityColumnIdsInSwitchExpr = switchExpr.getSecurityColumnIds();
            if (securityColumnIdsInSwitchExpr == null)
                return null;
            securityColumnIds.addAll(securityColumnIdsInSwitchExpr);
        }
        // WHEN or THEN expressions that are null are skipped rather than treated as a null id set.
        for (WhenClause whenClause : whenClauses) {
            if (whenClause.getWhenExpr() != null) {
                Set<UUID> securityColumnIdsInWhen = whenClause.getWhenExpr().getSecurityColumnIds();
                if (securityColumnIdsInWhen == null)
                    return null;
                securityColumnIds.addAll(securityColumnIdsInWhen);
            }
            if (whenClause.getThenExpr() != null) {
                Set<UUID> securityColumnIdsInThen = whenClause.getThenExpr().getSecurityColumnIds();
                if (securityColumnIdsInThen == null)
                    return null;
                securityColumnIds.addAll(securityColumnIdsInThen);
            }
        }
        if (elseExpr != null) {
            Set<UUID> securityColumnIdsInElse = elseExpr.getSecurityColumnIds();
            if (securityColumnIdsInElse == null)
                return null;
            securityColumnIds.addAll(securityColumnIdsInElse);
        }
        // Covers the switch expression, every WHEN, every THEN and the ELSE, in that order.
        return securityColumnIds;
    }
}
