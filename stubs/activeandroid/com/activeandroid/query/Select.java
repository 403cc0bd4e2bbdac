/* Stand-in for ActiveAndroid's query builder (see com.activeandroid.ActiveAndroid). */
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class Select {
    private Class<? extends Model> type;
    private String where;
    private String orderBy;
    private String[] arguments = new String[0];

    public Select from(Class<? extends Model> type) {
        this.type = type;
        return this;
    }

    /**
     * The arguments are bound to the clause's ? marks, never written into the SQL.
     */
    public Select where(String clause, Object... args) {
        where = clause;
        arguments = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            arguments[i] = String.valueOf(args[i]);
        }
        return this;
    }

    public Select orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public String toSql() {
        return "SELECT * FROM " + Model.tableName(type)
                + (where == null ? "" : " WHERE " + where)
                + (orderBy == null ? "" : " ORDER BY " + orderBy);
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        List<T> rows = new ArrayList<>();
        try (Cursor cursor = ActiveAndroid.getDatabase(type).rawQuery(toSql(), arguments)) {
            while (cursor.moveToNext()) {
                rows.add((T) Model.load(type, cursor));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    public <T extends Model> T executeSingle() {
        // ActiveAndroid's executeSingle adds LIMIT 1 to the query; this one reads every matching
        // row and keeps the first.
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
