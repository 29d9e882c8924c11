// Stand-in for icepick (not served): keeps the @State fields of an object in a Bundle, by reflection.
package icepick;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.reflect.Field;

public final class Icepick {

    private Icepick() {
    }

    public static void saveInstanceState(Object target, Bundle state) {
        try {
            for (Class<?> c = target.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!field.isAnnotationPresent(State.class)) continue;
                    // Reflection with setAccessible lets this stub read and write private @State
                    // fields, unlike Icepick, which uses code generated at compile time and so
                    // needs the fields to be non-private.
                    field.setAccessible(true);
                    Object value = field.get(target);
                    String key = c.getName() + "." + field.getName();
                    if (value instanceof Parcelable) {
                        state.putParcelable(key, (Parcelable) value);
                    } else {
                        state.putSerializable(key, (Serializable) value);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** A null state (first creation) leaves the fields as they are. */
    public static void restoreInstanceState(Object target, Bundle state) {
        if (state == null) return;
        try {
            for (Class<?> c = target.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    String key = c.getName() + "." + field.getName();
                    if (!field.isAnnotationPresent(State.class) || !state.containsKey(key)) continue;
                    field.setAccessible(true);
                    field.set(target, state.get(key));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
