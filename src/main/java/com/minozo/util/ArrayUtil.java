package com.minozo.util;

import java.lang.reflect.Array;

/**
 * The ArrayUtil class provides static helpers for arrays. A new array keeps the component type
 * of the array it is made from, so a <code>CachedChannel[]</code> stays castable to that type.
 */
public final class ArrayUtil {

    /** An empty byte array */
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /** No constructor because this is a static utility class. */
    private ArrayUtil() {
    }

    /**
     * Makes a new array with one element added at the end. When the element does not fit the
     * array's component type, the new array is an <code>Object[]</code>.
     *
     * @param array The array; it is not changed.
     * @param element The element to add.
     * @return A new array, one longer, ending with <code>element</code>.
     */
    public static Object[] addElement(Object[] array, Object element) {
        Class type = array.getClass().getComponentType();
        if (element != null && !type.isInstance(element)) type = Object.class;
        Object[] result = (Object[]) Array.newInstance(type, array.length + 1);
        System.arraycopy(array, 0, result, 0, array.length);
        result[array.length] = element;
        return result;
    }

    /**
     * Makes a new array without the element at an index.
     *
     * @param array The array; it is not changed.
     * @param index The index of the element to leave out.
     * @return A new array, one shorter, of the same component type.
     */
    public static Object[] removeElementAt(Object[] array, int index) {
        Object[] result = (Object[]) Array.newInstance(array.getClass().getComponentType(), array.length - 1);
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }
}
