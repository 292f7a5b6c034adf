/*
 * All three helpers are static and keep no state of their own; sent() rebuilds its list from
 * ShadowLog on every call, so it shows everything logged under the UnityPlayer tag so far.
 */
package com.lannozo;

import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The game scripts' side, for the tests and the start: what reached the game through
 * UnityPlayer.UnitySendMessage, and calls and reads that reach private members, as JNI does.
 */
public final class GameScripts {
    private GameScripts() {
    }

    /** The messages that reached the game, oldest first, each as "gameObject.method(message)". */
    public static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Calls the method of that name and number of arguments on an object, or on a class when static. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // Only methods the class itself declares are searched, not inherited ones; with two
        // overloads of the same arity the first one returned wins, and getDeclaredMethods
        // guarantees no order.
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                // Static methods get a null receiver; an exception thrown by the method comes back
                // wrapped in InvocationTargetException.
                return method.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Reads a field, private ones too, declared by the object's class or its superclass. */
    public static Object field(Object target, String name) throws Exception {
        Class<?> type = target.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // Climbs one superclass per miss; after Object the superclass is null and the last
                // NoSuchFieldException is rethrown.
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }
}
