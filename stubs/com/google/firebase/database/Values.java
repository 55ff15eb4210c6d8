// Stand-in for Firebase Realtime Database's data mapping (package-private helper): how Java values are
// stored in the in-memory JSON tree (maps of String keys; String, Long, Double, Boolean leaves; lists and
// beans become maps), how they are read back (HashMap/ArrayList, getValue(Class) with beans by setters or
// public fields, case-sensitive or by @PropertyName, unknown keys skipped), and Firebase's ordering of keys and values.
package com.google.firebase.database;

import java.lang.reflect.*;
import java.util.*;

final class Values {
    private Values() {}

    /** "a/b//c/" -> [a, b, c]. */
    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        // Empty segments are dropped as in Firebase, but no segment is checked for ".", "#", "$",
        // "[" or "]", which the real client rejects with a DatabaseException.
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    static List<String> concat(List<String> a, List<String> b) {
        List<String> out = new ArrayList<>(a);
        out.addAll(b);
        return Collections.unmodifiableList(out);
    }

    static Object get(Object node, List<String> path, int from) {
        for (int i = from; i < path.size() && node != null; i++)
            node = node instanceof Map ? ((Map<?, ?>) node).get(path.get(i)) : null;
        return node;
    }

    /** Returns a new tree with value at path; the maps along the path are copied, the old tree is untouched. */
    @SuppressWarnings("unchecked")
    static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> m = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = put(m.get(path.get(i)), path, i + 1, value);
        if (child == null) m.remove(path.get(i)); else m.put(path.get(i), child);
        return m.isEmpty() ? null : m;
    }

    /** A Java value as stored: null (nothing), String, Boolean, Long, Double or a non-empty HashMap. */
    static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e15 ? (Object) (long) d : (Object) d;
        }
        if (v instanceof Number) return ((Number) v).longValue();
        // A Character becomes a one-letter String here, whereas the real client refuses Characters
        // with a DatabaseException.
        if (v instanceof Character) return v.toString();
        if (v instanceof Enum) return ((Enum<?>) v).name();
        Map<String, Object> m = new HashMap<>();
        if (v instanceof Map) {
            // Every key is turned into a String here, while the real client throws for a Map whose
            // keys are not Strings.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) putNormalized(m, String.valueOf(e.getKey()), e.getValue());
        } else if (v instanceof Collection) {
            int i = 0;
            for (Object o : (Collection<?>) v) putNormalized(m, String.valueOf(i++), o);
        } else {
            // Arrays land in this bean branch; with no getters or public fields they store as
            // null, where the real client throws for an array.
            try {
                for (Method g : v.getClass().getMethods()) {
                    String n = g.getName();
                    if (Modifier.isStatic(g.getModifiers()) || g.getParameterCount() != 0 || g.getDeclaringClass() == Object.class) continue;
                    Class<?> r = g.getReturnType();
                    String p = n.startsWith("get") && n.length() > 3 && r != void.class ? n.substring(3)
                            : n.startsWith("is") && n.length() > 2 && (r == boolean.class || r == Boolean.class) ? n.substring(2) : null;
                    if (p == null) continue;
                    g.setAccessible(true);
                    putNormalized(m, propertyName(g, p), g.invoke(v));
                }
                for (Field f : v.getClass().getFields())
                    if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) putNormalized(m, f.getName(), f.get(v));
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Could not serialize object of type " + v.getClass().getName() + ": " + e);
            }
        }
        return m.isEmpty() ? null : m;
    }

    private static void putNormalized(Map<String, Object> m, String k, Object v) {
        Object n = normalize(v);
        if (n != null) m.put(k, n);
    }

    /** The name a @PropertyName on the getter or setter gives, else propertyName(s). Keys match names case-sensitively. */
    static String propertyName(Method m, String s) {
        PropertyName named = m.getAnnotation(PropertyName.class);
        return named != null ? named.value() : propertyName(s);
    }

    /** getAño -> "año", getSituacion -> "situacion", getURL -> "url": the leading capitals are lowered. */
    static String propertyName(String s) {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length && Character.isUpperCase(c[i]); i++) c[i] = Character.toLowerCase(c[i]);
        return new String(c);
    }

    /** Deep copy for getValue(): maps whose keys are ints 0..n (fewer than half missing) become ArrayLists. */
    @SuppressWarnings("unchecked")
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> m = (Map<String, Object>) node;
        int max = -1;
        for (String k : m.keySet()) {
            Integer i = intKey(k);
            if (i == null || i < 0) { max = Integer.MAX_VALUE; break; }
            max = Math.max(max, i);
        }
        if (max < 2 * m.size()) {
            ArrayList<Object> l = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<String, Object> e : m.entrySet()) l.set(Integer.parseInt(e.getKey()), toPlain(e.getValue()));
            return l;
        }
        HashMap<String, Object> h = new HashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) h.put(e.getKey(), toPlain(e.getValue()));
        return h;
    }

    private static Class<?> raw(Type t) {
        if (t instanceof Class) return (Class<?>) t;
        if (t instanceof ParameterizedType) return raw(((ParameterizedType) t).getRawType());
        if (t instanceof WildcardType) return raw(((WildcardType) t).getUpperBounds()[0]);
        return Object.class;
    }

    private static DatabaseException fail(Object v, Class<?> c) {
        return new DatabaseException("Failed to convert value of type " + v.getClass().getName() + " to " + c.getSimpleName());
    }

    /** getValue(Class) and bean properties: numbers to int/long/double/float as the target wants. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object v, Type t) {
        if (v == null) return null;
        Class<?> c = raw(t);
        if (c == Object.class) return toPlain(v);
        if (c == String.class || c == Boolean.class || c == boolean.class) {
            if (c == String.class ? v instanceof String : v instanceof Boolean) return v;
            throw fail(v, c);
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            if (!(v instanceof Number)) throw fail(v, c);
            Number n = (Number) v;
            if (c == int.class || c == Integer.class) {
                if (n.doubleValue() < Integer.MIN_VALUE || n.doubleValue() > Integer.MAX_VALUE) throw fail(v, c);
                return n.intValue();
            }
            if (c == long.class || c == Long.class) return n.longValue();
            if (c == double.class || c == Double.class || c == Number.class) return n.doubleValue();
            if (c == float.class || c == Float.class) return n.floatValue();
            throw fail(v, c);
        }
        if (c.isEnum()) {
            // An unknown name throws IllegalArgumentException from Enum.valueOf, not the
            // DatabaseException the real client gives.
            if (v instanceof String) return Enum.valueOf((Class) c, (String) v);
            throw fail(v, c);
        }
        Type[] args = t instanceof ParameterizedType ? ((ParameterizedType) t).getActualTypeArguments() : null;
        if (Collection.class.isAssignableFrom(c)) {
            Object plain = toPlain(v);
            if (!(plain instanceof List)) throw fail(v, c);
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) plain) out.add(convert(o, args != null ? args[0] : Object.class));
            return out;
        }
        if (!(v instanceof Map)) throw new DatabaseException("Can't convert object of type " + v.getClass().getName() + " to type " + c.getName());
        Map<String, Object> m = (Map<String, Object>) v;
        if (Map.class.isAssignableFrom(c)) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<String, Object> e : m.entrySet()) out.put(e.getKey(), convert(e.getValue(), args != null ? args[1] : Object.class));
            return out;
        }
        try {
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            Object bean = k.newInstance();
            Map<String, Method> setters = new HashMap<>();
            for (Method s : c.getMethods())
                if (s.getName().startsWith("set") && s.getName().length() > 3 && s.getParameterCount() == 1 && !Modifier.isStatic(s.getModifiers()))
                    setters.put(propertyName(s, s.getName().substring(3)), s);
            Map<String, Field> fields = new HashMap<>();
            for (Field f : c.getFields())
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) fields.put(f.getName(), f);
            // Keys with neither setter nor field are passed over silently, whereas the real client
            // logs a warning for each.
            for (Map.Entry<String, Object> e : m.entrySet()) {
                String key = e.getKey();
                Method s = setters.get(key);
                Field f = fields.get(key);
                if (s != null) { s.setAccessible(true); s.invoke(bean, convert(e.getValue(), s.getGenericParameterTypes()[0])); }
                else if (f != null) f.set(bean, convert(e.getValue(), f.getGenericType()));
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.");
        } catch (InvocationTargetException e) {
            throw new DatabaseException("Could not deserialize object of type " + c.getName() + ": " + e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not deserialize object of type " + c.getName() + ": " + e);
        }
    }

    /** A key that is a 32-bit integer written canonically ("0", "42", "-7"), else null. */
    static Integer intKey(String k) {
        if (k.isEmpty() || k.length() > 11) return null;
        try {
            int i = Integer.parseInt(k);
            return String.valueOf(i).equals(k) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Firebase key order: integer keys first, numerically; then the other keys as strings. */
    static int compareKeys(String a, String b) {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) return Integer.compare(x, y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? ((Boolean) v ? 2 : 1) : v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }

    /** Firebase value order: null, false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int r = Integer.compare(rank(a), rank(b));
        if (r != 0) return r;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    /** Child keys of a node: a query result (LinkedHashMap) keeps its query order, other nodes use key order. */
    static List<String> keys(Object node) {
        if (!(node instanceof Map)) return Collections.emptyList();
        List<String> k = new ArrayList<>();
        for (Object o : ((Map<?, ?>) node).keySet()) k.add((String) o);
        if (!(node instanceof LinkedHashMap)) k.sort(Values::compareKeys);
        return k;
    }
}
