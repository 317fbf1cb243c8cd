/*
 * Base for named query locations whose name can have several parts, which a LocationSplitter turns
 * into the elements array. The name, alias and elements drive text output, element access and the
 * unique name. Optional security column ids and names travel with the location. Equality and
 * hashing use alias, name and security column ids only.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Base class for classes that may be in the form
 * MODULE.BLAH, BLAH.OWN 
 */
public abstract class Location implements Iterable<String> {
    protected String name;
    protected String alias;
    /**
     * Parts of name as produced by locationSplitter; the constructor and setName keep it in step
     * with name.
     */
    protected String[] elements;
    private Set<UUID> securityColumnIds;
    private Set<SelectColumnInfo> securityColumnNames;
    private final LocationSplitter locationSplitter;
    
    public Location(String name, String alias, LocationSplitter locationSplitter) {
        // All whitespace is removed before splitting, so "MODULE . BLAH" is stored as
        // "MODULE.BLAH"; a null name throws a NullPointerException here.
        name = name.replaceAll("\\s", "");
        this.name = name;
        this.locationSplitter = locationSplitter;
        elements = locationSplitter.split(name);
        this.alias = alias;
    }
    
    public Location(String name, LocationSplitter locationSplitter) {
        this(name, null, locationSplitter);
    }
    
    public Location(String name, String alias) {
        this(name, alias, new LocationSplitter());
    }
    
    public Location(String name) {
        this(name, (String)null);
    }

    public Location setName(String name) {
        this.name = name;
        // Unlike the constructor, setName stores and splits the name without removing whitespace.
        elements = locationSplitter.split(name);
        return this;
    }

    public String getName() {
        return this.name;
    }

    public Location setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public String getAlias() {
        return this.alias;
    }

    public int size() {
        return elements.length;
    }

    public String get(int index) {
        return this.elements[index];
    }
    
    public String[] getElements() {
        // Returns the internal array, so writing into it changes this location's elements but not
        // its name.
        return elements;
    }

    public String getFirstElement() {
        // Throws ArrayIndexOutOfBoundsException when the splitter produced no elements, as
        // getLastElement does too.
        return this.elements[0];
    }

    public String getLastElement() {
        return this.elements[elements.length-1];
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.alias == null) ? 0 : this.alias.hashCode());
        result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
        // Two locations with the same name and alias but different security ids are unequal;
        // elements and security column names are not compared.
        result = prime * result + ((this.securityColumnIds == null) ? 0 : this.securityColumnIds.hashCode());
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
        Location other = (Location) obj;
        return Objects.equals(this.alias, other.alias) &&
                Objects.equals(this.name, other.name) &&
                Objects.equals(this.securityColumnIds, other.securityColumnIds);
    }

    @Override
    public String toString() {
        String returnString = this.getName();
        String a = this.getAlias();
        // An empty alias is treated like none; for example name A.B with alias x prints as "A.B AS
        // x".
        if (a != null && !a.equals("")) {
            returnString = returnString + " AS " + this.getAlias();
        }
        return returnString;
    }
    
    public String getUniqueName() {
        String a = alias;
        if (a == null || a.isEmpty()) {
            // Without an alias, the last name part identifies the location; for example
            // MODULE.BLAH gives BLAH.
            a = getLastElement();
        }
        return a;
    }
    
    @Override
    public Iterator<String> iterator() {
        // Iterates an Arrays.asList view of the elements, so the iterator cannot remove elements.
        return Arrays.asList(this.elements).iterator();
    }

    public Set<UUID> getSecurityColumnIds() { return securityColumnIds; }

    public Location setSecurityColumnIds(Set<UUID> securityColumnIds) {
        this.securityColumnIds = securityColumnIds;
        return this;
    }

    public Set<SelectColumnInfo> getSecurityColumnNames() {
        return securityColumnNames;
    }

    public Location setSecurityColumnNames(Set<SelectColumnInfo> securityColumnNames) {
        this.securityColumnNames = securityColumnNames;
        return this;
    }

    public Location setSecurityColumnNames(SelectColumnInfo... securityColumnNames) {
        // The varargs are copied into a LinkedHashSet, keeping first-seen order and dropping
        // duplicates.
        return setSecurityColumnNames(new LinkedHashSet<>(Arrays.asList(securityColumnNames)));
    }

    public static boolean equalSecurityColumnNames(Set<SelectColumnInfo> a, Set<SelectColumnInfo> b) {
        return Objects.equals(a, b);
    }

    public Location setAccessToAll() {
        // Replaces any ids with the shared EMPTY_SET from SelectColumn.
        this.securityColumnIds = SelectColumn.EMPTY_SET;
        return this;
    }

    @Override
    public Location clone() {
        try {
            // This is a shallow copy that shares the elements array and the security sets. The
            // checked CloneNotSupportedException, raised when the runtime class is not Cloneable,
            // is rethrown as an unchecked exception.
            return (Location)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new ConnectionBusRuntimeException(e);
        }
    }
    
}
