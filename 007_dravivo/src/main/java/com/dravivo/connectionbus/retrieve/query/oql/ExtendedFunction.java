/*
 * Represents a function call in a select expression, either under a free name or as one of the
 * built-in FunctionType kinds. Arguments live in content in call order and may be select columns
 * or other objects such as a DataType. Select columns are also tracked in selectColumns, so both
 * lists must change together, through addItem and the select-column iterator. Text form, result
 * type and security column ids are derived from these lists, and a type set with setPrimitiveType
 * overrides the derived one.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.UUID;

public class ExtendedFunction extends SelectColumnBase implements Iterable<Object>, Cloneable {
    /**
     * Every argument in call order, mixing SelectColumn and non-column items; toString prints it
     * and getCastToType reads index 1.
     */
    List<Object> content = new ArrayList<>();
    private String functionName;
    private String alias;
    private OperatorType operatorType;
    /**
     * Only the SelectColumn arguments, in the same relative order as in content; null until the
     * first column is added.
     */
    private List<SelectColumn> selectColumns;
    /**
     * Null when the instance was built from a free function name; the FunctionType constructor
     * instead leaves functionName null.
     */
    private FunctionType functionType;
    /**
     * Explicit result type; while null, getPrimitiveType derives one.
     */
    private IMetaPrimitive.PrimitiveType primitiveType;
    
    public enum FunctionType {
        CAST,//CAST(<expr> AS dataType)
        DATEPART, //DATEPART(<part>, <expr>)
        DATEDIFF, //DATEDIFF(<part>, <startdate>, <enddate>)
        ROUND, //ROUND(<number>, <precision>)
        COALESCE, // COALESCE(<expr1>, <expr2>, ...)
        RANGEBEGIN, //RANGEBEGIN(<daterange>)
        RANGEEND, //RANGEEND(<daterange>)
        LENGTH, //SQL-length
        LEFT, //LEFT(string, number)
        REPLACE, //REPLACE(string, fromString, withString)
        LOWER, //LOWER(string)
        UPPER //UPPER(string)
    }

    public ExtendedFunction(String functionName) {
        this.functionName = functionName;
    }
    
    public ExtendedFunction(FunctionType functionType) {
        this.functionType = functionType;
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

    public ExtendedFunction addItem(SelectColumn selectColumn) {
        // SelectColumns should be added via this method or else they won't be processed.
        if (selectColumns==null) {
            selectColumns = new ArrayList<>();
        }
        selectColumns.add(selectColumn);
        // The cast to Object selects the other overload, which appends the same column to content
        // so both lists stay aligned.
        return addItem((Object) selectColumn);
    }
    
    /**
     * A SelectColumn passed with static type Object lands here and skips selectColumns, so it is
     * printed but is not typed, iterated or asked for security ids.
     */
    public ExtendedFunction addItem(Object obj) {
        content.add(obj); // Order must be kept intact, so a list.
        return this;
    }
    
    /**
     * Gives a view over the select columns in which only hasNext, hasPrevious, next, previous and
     * set work; set writes the replacement into both selectColumns and content.
     */
    public ListIterator<SelectColumn> getSelectColumnsIterator() {
        ListIterator<SelectColumn> it; 
        if (selectColumns==null) {
            it = Collections.emptyListIterator();
        } else {
            final ListIterator<SelectColumn> delegate = selectColumns.listIterator();
            it = new ListIterator<SelectColumn>() {
                // Remembers the column last returned by next or previous so that set can find it
                // in content.
                SelectColumn theSelectColumn = null;
                @Override
                public void add(SelectColumn column) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public boolean hasNext() {
                    return delegate.hasNext();
                }

                @Override
                public boolean hasPrevious() {
                    return delegate.hasPrevious();
                }

                @Override
                public SelectColumn next() {
                    theSelectColumn = delegate.next();
                    return theSelectColumn;
                }

                @Override
                public int nextIndex() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public SelectColumn previous() {
                    theSelectColumn = delegate.previous();
                    return theSelectColumn;
                }

                @Override
                public int previousIndex() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }

                // The column is located in content with indexOf, which matches by equals and takes
                // the first hit, so with two equal columns the earlier one in content is replaced.
                @Override
                public void set(SelectColumn e) {
                    // Replace a select column in the content.
                    content.set(content.indexOf(theSelectColumn), e);
                    delegate.set(e);
                    // Tracking the replacement lets a second set call find it in content.
                    theSelectColumn = e;
                }};
        }
        return it;
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (this.operatorType != null) {
            builder.append(operatorType.toString());
            builder.append(' ');
        }
        // A built-in kind prints its enum name; otherwise the free function name is printed.
        if (functionType!=null) {
            builder.append(functionType);
        } else {
            builder.append(functionName);
        }
        builder.append('(');
        String delim;
        if (functionType==null) {
            // Free-named functions and CAST separate arguments with a space, the other built-ins
            // with ", "; for example ROUND with arguments x and 2 prints ROUND(x, 2).
            delim = " ";
        } else {
            switch(functionType) {
                case DATEDIFF:
                case DATEPART:
                case ROUND:
                case LENGTH:
                case COALESCE:
                case RANGEBEGIN:
                case RANGEEND:
                case LEFT:
                case REPLACE:
                case UPPER:
                case LOWER:
                    delim = ", ";
                    break;
                case CAST:
                default:
                    delim = " ";
                    break;
            }
        }
        Iterator<Object> it = content.iterator();
        // The first argument is written without a delimiter so none leads or trails; an empty
        // content prints as FN().
        if (it.hasNext()) {
            builder.append(it.next());
        }
        while (it.hasNext()) {
            builder.append(delim).append(it.next());
        }
        builder.append(')');
        return builder.toString();
    }

    @Override
    public ExtendedFunction setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    @Override
    public ExtendedFunction setOperatorType(OperatorType operatorType) {
        this.operatorType = operatorType;
        return this;
    }

    @Override
    public ExtendedFunction clone() {
        ExtendedFunction copy = (ExtendedFunction) super.clone();
        copy.functionName = functionName;
        copy.alias = alias;
        copy.operatorType = operatorType;
        copy.functionType = functionType;
        copy.functionName = functionName;
        // selectColumns is reset and content rebuilt so that addItem refills both lists for the
        // copy; column arguments are cloned and other items are shared.
        copy.selectColumns = null;
        copy.content = new ArrayList<>();
        for (Object c:content) {
            if (c instanceof SelectColumn) {
                // clone() returns a SelectColumn here, so the SelectColumn overload of addItem
                // runs and the copy also tracks the column in selectColumns.
                copy.addItem(((SelectColumn) c).clone());
            } else {
                // Non-column items go through the Object overload and stay out of selectColumns.
                copy.addItem(c);
            }
        }
        return copy;
    }

    public String getFunctionName() {
        return functionName;
    }

    public ExtendedFunction setFunctionName(String functionName) {
        this.functionName = functionName;
        return this;
    }

    @Override
    public Iterator<Object> iterator() {
        return content.iterator();
    }
    

    @Override
    public IMetaPrimitive.PrimitiveType getPrimitiveType() {
        if (primitiveType != null) {
            return primitiveType;
        } else {
            // The first select column's type is the fallback for kinds without a fixed type and
            // for free-named functions.
            IMetaPrimitive.PrimitiveType bestGuess = null;
            if (this.selectColumns!=null && this.selectColumns.size()>0) {
                bestGuess = this.selectColumns.get(0).getPrimitiveType();
            }
            if (this.functionType != null) {
                switch (this.functionType) {
                    case DATEDIFF:
                        return IMetaPrimitive.PrimitiveType.Long;
                    case DATEPART:
                        return IMetaPrimitive.PrimitiveType.Integer;
                    case ROUND:
                        // ROUND keeps Decimal and reports Float for any other input; for example
                        // an Integer first argument gives Float.
                        return (bestGuess==IMetaPrimitive.PrimitiveType.Decimal ? bestGuess : IMetaPrimitive.PrimitiveType.Float);
                    case LENGTH:
                        return IMetaPrimitive.PrimitiveType.Long;
                    case REPLACE:
                    case UPPER:
                    case LOWER:
                        return IMetaPrimitive.PrimitiveType.String;
                    case CAST:
                        // CAST takes its type from the DataType at content index 1.
                        return getCastToType();
                    case COALESCE:
                        // COALESCE, RANGEBEGIN, RANGEEND and LEFT fall through to the first
                        // column's type.
                        break;
                    case RANGEBEGIN:
                    case RANGEEND:
                    case LEFT:
                        break;
                }
            }
            return bestGuess;
        }
    }

    private IMetaPrimitive.PrimitiveType getCastToType() {
        if (this.content != null && this.content.size() > 1) {
            Object castToType = this.content.get(1);
            if (castToType instanceof DataType) {
                return ((DataType)castToType).toPrimitiveType();
            }
        }
        // Thrown when content has fewer than two items or index 1 is not a DataType; the message
        // includes this function's text form.
        throw new ConnectionBusRuntimeException("Unknown type to cast to: '" + this + "'");
    }

    public FunctionType getFunctionType() {
        return this.functionType;
    }
    
    public ExtendedFunction setPrimitiveType(IMetaPrimitive.PrimitiveType primitiveType) {
        this.primitiveType = primitiveType;
        return this;
    }

    @Override
    public Set<UUID> getSecurityColumnIds() {
        // Only tracked select columns contribute, and a null from any of them is returned at once
        // as the overall result.
        Set<UUID> columnIds = new LinkedHashSet<>();
        if (selectColumns != null) {
            for (SelectColumn column : selectColumns) {
                Set<UUID> nestedIds = column.getSecurityColumnIds();
                if (nestedIds == null)
                    return null;
                columnIds.addAll(nestedIds);
            }
        }
        return columnIds;
    }

    public List<?> getArguments() {
        // Read-only view of content; later changes to content still show through it.
        return Collections.unmodifiableList(content);
    }

}
