/*
 * Stand-in for ActiveAndroid (com.activeandroid): a small working replacement written for this
 * project.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteProgram;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps a {@link Model} subclass to its table: the table name from {@link Table}, one column per
 * {@link Column} field and the "Id" primary key. It creates the table on first use, reads rows
 * into models and turns models into column values.
 *
 * @param <T> the model class
 */
public final class TableInfo<T extends Model> {

    /**
     * Primary-key column that every table has.
     */
    public static final String ID_COLUMN = "Id";

    private static final Map<Class<?>, TableInfo<?>> tableInfos = new ConcurrentHashMap<>();

    private final Class<T> type;

    private final String name;

    private final Constructor<T> constructor;

    private final Map<String, Field> columns = new LinkedHashMap<>();

    private TableInfo(Class<T> type) {
        final Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(type + " has no @Table annotation");
        }
        this.type = type;
        this.name = table.name();
        try {
            constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(type + " has no constructor without arguments", e);
        }
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                final Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    field.setAccessible(true);
                    columns.put(column.name(), field);
                }
            }
        }
    }

    /**
     * Returns the table mapping of the given model class, creating its table in the open database
     * if it does not exist yet.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Model> TableInfo<T> get(Class<T> type) {
        final TableInfo<T> tableInfo
                = (TableInfo<T>) tableInfos.computeIfAbsent(type, c -> new TableInfo<>(type));
        ActiveAndroid.createTable(tableInfo);
        return tableInfo;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the CREATE TABLE statement built from the annotations
     */
    String getCreateSql() {
        final StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                .append(" (").append(ID_COLUMN).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        final Map<String, List<String>> uniqueGroups = new LinkedHashMap<>();
        for (Map.Entry<String, Field> entry : columns.entrySet()) {
            final Column column = entry.getValue().getAnnotation(Column.class);
            sql.append(", ").append(entry.getKey()).append(' ').append(sqlType(entry.getValue().getType()));
            if (column.notNull()) {
                sql.append(" NOT NULL");
            }
            if (column.unique()) {
                sql.append(" UNIQUE");
            }
            for (String group : column.uniqueGroups()) {
                uniqueGroups.computeIfAbsent(group, g -> new ArrayList<>()).add(entry.getKey());
            }
        }
        for (List<String> group : uniqueGroups.values()) {
            sql.append(", UNIQUE (").append(String.join(", ", group)).append(')');
        }
        return sql.append(')').toString();
    }

    private static String sqlType(Class<?> fieldType) {
        if (fieldType == String.class) {
            return "TEXT";
        }
        // A model column is a plain INTEGER here, without the REFERENCES clause that ActiveAndroid
        // adds for such columns.
        if (fieldType == Long.class || fieldType == long.class || Model.class.isAssignableFrom(fieldType)) {
            return "INTEGER";
        }
        if (fieldType == byte[].class) {
            return "BLOB";
        }
        // Other field types, such as int, boolean or double, throw in this stub, while
        // ActiveAndroid stores them.
        throw new IllegalArgumentException("Unsupported column type " + fieldType);
    }

    /**
     * Runs {@code SELECT columns FROM table clauses} with the arguments bound to the '?' marks of
     * the clauses in their own types.
     *
     * @param columns result columns, e.g. "*"
     * @param clauses WHERE / ORDER BY / LIMIT clauses, may be empty
     * @param args    values of the '?' marks
     */
    public Cursor rawQuery(String columns, String clauses, Object[] args) {
        final String sql = "SELECT " + columns + " FROM " + name + clauses;
        return ActiveAndroid.getDatabase().rawQueryWithFactory(
                (db, driver, editTable, query) -> {
                    bind(query, args);
                    return new SQLiteCursor(driver, editTable, query);
                }, sql, null, name);
    }

    /**
     * Loads the rows selected by the clauses into models.
     *
     * @see #rawQuery(String, String, Object[])
     */
    public List<T> select(String clauses, Object[] args) {
        final List<T> models = new ArrayList<>();
        try (Cursor cursor = rawQuery("*", clauses, args)) {
            while (cursor.moveToNext()) {
                models.add(read(cursor));
            }
        }
        return models;
    }

    /**
     * Binds each value to its '?' mark (1-based) in its own SQLite type.
     */
    private static void bind(SQLiteProgram program, Object[] args) {
        if (args == null) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            final Object arg = args[i];
            if (arg == null) {
                program.bindNull(i + 1);
            } else if (arg instanceof Float || arg instanceof Double) {
                program.bindDouble(i + 1, ((Number) arg).doubleValue());
            } else if (arg instanceof Number) {
                program.bindLong(i + 1, ((Number) arg).longValue());
            } else if (arg instanceof byte[]) {
                program.bindBlob(i + 1, (byte[]) arg);
            } else {
                program.bindString(i + 1, arg.toString());
            }
        }
    }

    private T read(Cursor cursor) {
        final T model;
        try {
            // Each row read gives a new instance, unlike ActiveAndroid, which reuses a model
            // already in its cache for the same table and id.
            model = constructor.newInstance();
            model.id = cursor.getLong(cursor.getColumnIndexOrThrow(ID_COLUMN));
            for (Map.Entry<String, Field> entry : columns.entrySet()) {
                final int index = cursor.getColumnIndexOrThrow(entry.getKey());
                if (cursor.isNull(index)) {
                    continue;
                }
                final Field field = entry.getValue();
                final Class<?> fieldType = field.getType();
                if (fieldType == String.class) {
                    field.set(model, cursor.getString(index));
                } else if (fieldType == Long.class || fieldType == long.class) {
                    field.set(model, cursor.getLong(index));
                } else if (fieldType == byte[].class) {
                    field.set(model, cursor.getBlob(index));
                } else {
                    field.set(model, Model.load(fieldType.asSubclass(Model.class), cursor.getLong(index)));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load a row of " + name + " into " + type, e);
        }
        return model;
    }

    /**
     * @return the model's column values (without its id); a model field gives the id of its row
     */
    private ContentValues toValues(Model model) {
        final ContentValues values = new ContentValues();
        try {
            for (Map.Entry<String, Field> entry : columns.entrySet()) {
                final Object value = entry.getValue().get(model);
                if (value == null) {
                    values.putNull(entry.getKey());
                } else if (value instanceof String) {
                    values.put(entry.getKey(), (String) value);
                } else if (value instanceof Long) {
                    values.put(entry.getKey(), (Long) value);
                } else if (value instanceof byte[]) {
                    values.put(entry.getKey(), (byte[]) value);
                } else {
                    values.put(entry.getKey(), ((Model) value).getId());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read the fields of " + type, e);
        }
        return values;
    }

    /**
     * Deletes the row with the given id.
     */
    void delete(long id) {
        ActiveAndroid.getDatabase().delete(name, ID_COLUMN + " = ?", new String[] {Long.toString(id)});
    }

    /**
     * Writes the model's values into the row with the given id.
     *
     * @return number of rows changed: 0 if the row no longer exists
     */
    int update(Model model, long id) {
        return ActiveAndroid.getDatabase().update(name, toValues(model), ID_COLUMN + " = ?",
                new String[] {Long.toString(id)});
    }

    /**
     * Inserts the model's values as a new row.
     *
     * @return id of the new row
     */
    long insert(Model model) {
        // insertOrThrow raises an SQLException when a constraint refuses the row; ActiveAndroid's
        // save uses insert, which returns -1 as the id instead.
        return ActiveAndroid.getDatabase().insertOrThrow(name, null, toValues(model));
    }
}
