package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.language.NameAlias;
import com.raizlabs.android.dbflow.sql.language.Operator;
import com.raizlabs.android.dbflow.sql.language.OrderBy;
import com.raizlabs.android.dbflow.sql.language.Where;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for DBFlow's Property: a column, and the conditions built on it with bound values.
 */
public class Property<T> implements IProperty {

    public static final Property<String> ALL_PROPERTY = new Property<>("*", "*");

    private final String query;
    private final String definition;

    public Property(Class<?> table, String column) {
        this("`" + column + "`", "`" + column + "`");
    }

    protected Property(String query, String definition) {
        this.query = query;
        this.definition = definition;
    }

    @Override
    public String getQuery() {
        return query;
    }

    @Override
    public String getDefinition() {
        return definition;
    }

    /** Conditions name the alias. */
    public Property<T> as(String alias) {
        return new Property<>("`" + alias + "`", definition + " AS `" + alias + "`");
    }

    public Property<T> withTable(NameAlias table) {
        return new Property<>(table.getQuery() + "." + query, table.getQuery() + "." + query);
    }

    public Operator eq(T value) {
        // Puts a ? into the SQL and carries the value to be bound, as both in() methods also do;
        // DBFlow's Operator writes the value, escaped, into the SQL text itself.
        return new Operator(query + "=?", value);
    }

    public Operator is(T value) {
        return eq(value);
    }

    public Operator in(Collection<T> values) {
        StringBuilder sql = new StringBuilder(query).append(" IN (");
        for (int i = 0; i < values.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        return new Operator(sql.append(")").toString(), new ArrayList<Object>(values));
    }

    /** in (sub-query) */
    public Operator in(Where<?> subQuery) {
        StringBuilder sql = new StringBuilder(query).append(" IN (");
        List<Object> args = new ArrayList<>();
        subQuery.appendTo(sql, args);
        return new Operator(sql.append(")").toString(), args);
    }

    /** eq (column) */
    public Operator eq(IProperty property) {
        return new Operator(query + "=" + property.getQuery());
    }

    public Operator isNull() {
        return new Operator(query + " IS NULL");
    }

    public OrderBy asc() {
        return new OrderBy(this, true);
    }
}
