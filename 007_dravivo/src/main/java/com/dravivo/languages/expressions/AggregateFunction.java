/*
 * Lists the five aggregate operations, parsing names case-insensitively and printing each as its
 * upper-case name.
 */
package com.dravivo.languages.expressions;

import java.util.Locale;

public enum AggregateFunction {
    SUM, MAX, MIN, AVG, COUNT;
    public static AggregateFunction parse(String s) {
        // Locale.ENGLISH keeps upper-casing independent of the default locale; an unknown name
        // makes valueOf throw IllegalArgumentException.
        return AggregateFunction.valueOf(s.toUpperCase(Locale.ENGLISH)); // Need to be able to handle "Sum" and "SUM"
    }
    @Override
    public String toString() {
        if (this == AVG) return "AVG";
        if (this == COUNT) return "COUNT";
        if (this == MAX) return "MAX";
        if (this == MIN) return "MIN";
        if (this == SUM) return "SUM";
        return "";
    }
}
