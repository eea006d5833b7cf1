package com.talmetia.peacetv.utils;

import android.support.v4.app.Fragment;

import java.lang.reflect.InvocationTargetException;

/**
 * helper functions to deal with fragment creation using reflection
 */
public class FragmentUtils {

    /**
     * Create fragment using reflection, by calling its static newInstance method
     *
     * @param fragmentClass    class of type Fragment
     * @param parameterTypes : should match the types of args
     * @param args:            arguments passed to the newInstance method of {@code fragmentClass }
     * @return newly created instance of fragmentClass, or null on failure
     */
    public static Fragment createFragmentInstance(Class<? extends Fragment> fragmentClass, Class[] parameterTypes, Object... args) {
        try {
            // newInstance must be public and static; with null as receiver, an instance method
            // throws instead of being invoked.
            return (Fragment) fragmentClass.getMethod("newInstance", parameterTypes).invoke(null, args);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            return null;
        }
    }

    /**
     * @param fragmentClassName fully qualified class name
     * @param parameterTypes {@code parameterTypes}: whose equivalent types exist in the args array
     * @param args arguments passed to the newInstance method
     * @return instance of fragmentClassName, or null on failure
     * @see #createFragmentInstance(Class, Class[], Object...)
     */
    public static Fragment createFragmentInstance(String fragmentClassName, Class[] parameterTypes, Object... args) {
        try {
            // Unchecked cast: a class that is not a Fragment passes here and fails only at the
            // Fragment cast in the overload.
            Class<Fragment> fragmentClass = (Class<Fragment>) Class.forName(fragmentClassName);
            return createFragmentInstance(fragmentClass, parameterTypes, args);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

}
