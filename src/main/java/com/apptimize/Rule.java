package com.apptimize;

import java.io.Serializable;

/** One condition of a filter entry: a field, an operator and the value compared with. */
public class Rule implements Serializable {
    private static final long serialVersionUID = 0L;
    final String field;
    final String operator;
    final Object value;

    public Rule(String field, String operator, Object value) {
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    @Override
    public String toString() {
        return field + " " + operator + " " + value;
    }
}
