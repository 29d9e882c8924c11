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

    /** ALL_PROPERTY */
    public static final Property<String> m = new Property<>("*", "*");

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

    /** as: conditions name the alias */
    public Property<T> b(String alias) {
        return new Property<>("`" + alias + "`", definition + " AS `" + alias + "`");
    }

    /** withTable */
    public Property<T> o(NameAlias table) {
        return new Property<>(table.getQuery() + "." + query, table.getQuery() + "." + query);
    }

    /** eq */
    public Operator e(T value) {
        return new Operator(query + "=?", value);
    }

    /** is */
    public Operator l(T value) {
        return e(value);
    }

    public Operator eq(T value) {
        return e(value);
    }

    public Operator is(T value) {
        return e(value);
    }

    /** in */
    public Operator h(Collection<T> values) {
        StringBuilder sql = new StringBuilder(query).append(" IN (");
        for (int i = 0; i < values.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        return new Operator(sql.append(")").toString(), new ArrayList<Object>(values));
    }

    /** in (sub-query) */
    public Operator g(Where<?> subQuery) {
        StringBuilder sql = new StringBuilder(query).append(" IN (");
        List<Object> args = new ArrayList<>();
        subQuery.appendTo(sql, args);
        return new Operator(sql.append(")").toString(), args);
    }

    /** eq (column) */
    public Operator i(IProperty property) {
        return new Operator(query + "=" + property.getQuery());
    }

    /** isNull */
    public Operator n() {
        return new Operator(query + " IS NULL");
    }

    /** asc */
    public OrderBy d() {
        return new OrderBy(this, true);
    }
}
