/* Stand-in for ActiveAndroid's base class of stored rows (see com.activeandroid.ActiveAndroid). */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class Model {
    private static final String ID = "Id";

    private Long id;

    public final Long getId() {
        return id;
    }

    /**
     * Inserts the row the first time, and updates it by its id after that.
     */
    public final void save() {
        // ActiveAndroid's save returns the row id and inserts with insert, which gives -1 on
        // failure; this one returns nothing, and insertOrThrow makes a failed insert throw.
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                Object value = field.get(this);
                String name = field.getAnnotation(Column.class).name();
                if (value == null) values.putNull(name);
                else if (value instanceof Boolean) values.put(name, (Boolean) value);
                else if (value instanceof Number) values.put(name, ((Number) value).longValue());
                else values.put(name, value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String table = tableName(getClass());
        if (id == null) {
            id = ActiveAndroid.getDatabase(getClass()).insertOrThrow(table, null, values);
        } else {
            ActiveAndroid.getDatabase(getClass()).update(table, values, ID + " = ?", new String[]{id.toString()});
        }
    }

    public final void delete() {
        ActiveAndroid.getDatabase(getClass()).delete(tableName(getClass()), ID + " = ?", new String[]{String.valueOf(id)});
    }

    public static String tableName(Class<? extends Model> type) {
        return type.getAnnotation(Table.class).name();
    }

    static List<String> createStatements(Class<? extends Model> type) {
        String table = tableName(type);
        StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
        List<String> statements = new ArrayList<>();
        for (Field field : columns(type)) {
            Column column = field.getAnnotation(Column.class);
            Class<?> kind = field.getType();
            // Only primitive fields get INTEGER and all others TEXT, and save stores every number
            // through longValue, so a float or double loses its fraction here, where ActiveAndroid
            // would use REAL.
            create.append(", ").append(column.name()).append(kind.isPrimitive() ? " INTEGER" : " TEXT");
            if (column.index()) {
                statements.add("CREATE INDEX IF NOT EXISTS index_" + table + "_" + column.name() + " ON " + table + " (" + column.name() + ")");
            }
        }
        statements.add(0, create.append(")").toString());
        return statements;
    }

    public static <T extends Model> T load(Class<T> type, Cursor cursor) throws ReflectiveOperationException {
        T row = type.getDeclaredConstructor().newInstance();
        ((Model) row).id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
        for (Field field : columns(type)) {
            int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
            Class<?> kind = field.getType();
            if (cursor.isNull(index)) {
                if (!kind.isPrimitive()) field.set(row, null);
            } else if (kind == long.class) field.set(row, cursor.getLong(index));
            else if (kind == int.class) field.set(row, cursor.getInt(index));
            else if (kind == boolean.class) field.set(row, cursor.getInt(index) != 0);
            else field.set(row, cursor.getString(index));
        }
        return row;
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
