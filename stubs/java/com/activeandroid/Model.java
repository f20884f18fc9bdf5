/*
 * Stand-in for ActiveAndroid (com.activeandroid): a small working replacement written for this
 * project.
 */
package com.activeandroid;

import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * Base class of the objects kept in the database. A subclass names its table with
 * {@link com.activeandroid.annotation.Table} and its stored fields with
 * {@link com.activeandroid.annotation.Column}; each row also has the "Id" primary key.
 * Two models are equal when they are rows of the same table with the same id.
 */
public abstract class Model {

    /**
     * Id of the model's row, null until it is first saved. It is kept after {@link #delete()}.
     */
    Long id;

    /**
     * @return id of the model's row, or null if the model has not been saved
     */
    public final Long getId() {
        return id;
    }

    /**
     * Inserts the model as a new row if it has none yet, else updates its row (inserting it anew
     * if the row has been deleted).
     *
     * @return id of the model's row
     * @throws android.database.SQLException if a constraint (NOT NULL, UNIQUE) refuses the values;
     *                                       the database then keeps its previous values
     */
    public final Long save() {
        final TableInfo<? extends Model> tableInfo = TableInfo.get(getClass());
        // An update that changes no row leads to an insert in this stub; ActiveAndroid inserts
        // only while the id is null and otherwise just updates.
        if (id == null || tableInfo.update(this, id) == 0) {
            id = tableInfo.insert(this);
        }
        return id;
    }

    /**
     * Deletes the model's row. The model keeps its id.
     */
    public final void delete() {
        if (id != null) {
            TableInfo.get(getClass()).delete(id);
        }
    }

    /**
     * Loads the row with the given id.
     *
     * @return the model, or null if no row has this id
     */
    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where(TableInfo.ID_COLUMN + " = ?", id).executeSingle();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Model) || id == null) {
            return false;
        }
        final Model model = (Model) object;
        return id.equals(model.id) && tableName().equals(model.tableName());
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : tableName().hashCode() * 31 + id.hashCode();
    }

    private String tableName() {
        return getClass().getAnnotation(Table.class).name();
    }
}
