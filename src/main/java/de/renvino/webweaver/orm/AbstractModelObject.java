package de.renvino.webweaver.orm;

import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of the database rows: a subclass named like its table gets each column into the field of
 * the same name (String, int, long or boolean).
 */
public abstract class AbstractModelObject {

    void readFrom(Cursor cursor) {
        for (Field field : getClass().getDeclaredFields()) {
            int index = cursor.getColumnIndex(field.getName());
            if (index < 0 || cursor.isNull(index) || Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            try {
                Class<?> type = field.getType();
                if (type == String.class) {
                    field.set(this, cursor.getString(index));
                } else if (type == int.class) {
                    field.setInt(this, cursor.getInt(index));
                } else if (type == long.class) {
                    field.setLong(this, cursor.getLong(index));
                } else if (type == boolean.class) {
                    field.setBoolean(this, cursor.getInt(index) != 0);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
