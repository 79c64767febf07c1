/*
 * Stand-in for net.sourceforge.sizeof.SizeOf (the "SizeOf" object-size library), which no public
 * registry serves and which needs a -javaagent. Only the members DynamicChunking calls are here:
 * sizeOf, deepSizeOf, skipStaticField, skipFinalField. The measuring is done by
 * com.carrotsearch:java-sizeof (RamUsageEstimator.shallowSizeOf per object); the object graph is
 * walked here by reflection, so it runs on JDK 17 without an agent. Fields that the module system
 * does not let us open are counted shallowly (their referents are not followed).
 */
package net.sourceforge.sizeof;

import com.carrotsearch.sizeof.RamUsageEstimator;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.IdentityHashMap;

public class SizeOf {
    private static boolean skipStaticField = false;
    private static boolean skipFinalField = false;

    private SizeOf() {
    }

    /** Do not follow static fields in deepSizeOf. */
    public static void skipStaticField(boolean skip) {
        skipStaticField = skip;
    }

    /** Do not follow final fields in deepSizeOf. */
    public static void skipFinalField(boolean skip) {
        skipFinalField = skip;
    }

    /** Bytes taken by the object itself, not counting what it refers to. */
    public static long sizeOf(Object o) {
        return (o == null) ? 0 : RamUsageEstimator.shallowSizeOf(o);
    }

    /** Bytes taken by the object and everything reachable from it, each object counted once. */
    public static long deepSizeOf(Object root) {
        IdentityHashMap<Object, Object> seen = new IdentityHashMap<Object, Object>();
        ArrayDeque<Object> todo = new ArrayDeque<Object>();
        long total = 0;
        if (root != null) todo.push(root);
        while (!todo.isEmpty()) {
            Object o = todo.pop();
            if (seen.put(o, o) != null) continue;
            total += RamUsageEstimator.shallowSizeOf(o);
            Class<?> c = o.getClass();
            if (c.isArray()) {
                if (!c.getComponentType().isPrimitive()) {
                    for (int i = 0, n = Array.getLength(o); i < n; i++) {
                        Object e = Array.get(o, i);
                        if (e != null) todo.push(e);
                    }
                }
                continue;
            }
            for (; c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (f.getType().isPrimitive()) continue;
                    if (Modifier.isStatic(m) && skipStaticField) continue;
                    if (Modifier.isFinal(m) && skipFinalField) continue;
                    try {
                        f.setAccessible(true);
                        Object v = f.get(o);
                        if (v != null) todo.push(v);
                    } catch (RuntimeException | IllegalAccessException e) {
                        // closed by the module system: counted shallowly
                    }
                }
            }
        }
        return total;
    }
}
