/*
 * Lazily created singleton that holds the patches usable on this device, keyed by id, and offers
 * reflection helpers to the patch code. The first getInstance call with a non-null context builds
 * the registry by asking each candidate patch whether it is available. Later calls return that
 * same instance whatever context is passed. The static revert helpers and applyPatch do nothing
 * until the instance exists.
 */
package com.drarivik.browser.patchs;

import android.content.Context;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

public class PatchManager {
    private static PatchManager instance = null;

    private Context context;

    private SparseArray<Patch> patches = new SparseArray<Patch>();

    private PatchManager() {

    }

    /**
     * A null context before first creation returns null instead of building a registry without a
     * context.
     */
    public static PatchManager getInstance(Context context) {
        if (instance != null) {
            return instance;
        } else if (context == null) {
            return null;
        }

        instance = new PatchManager();
        instance.context = context;
        // Registration calls isAvailable, which for Html5VideoPatch also sets its static switches.
        instance.registerPatches();

        return instance;
    }

    /**
     * Lookup and access failures come out as the original exception, checked ones included,
     * without wrapping.
     */
    public static Object getFieldValue(Class<?> clazz, String name,
            Object instance) {
        Field field = getField(clazz, name);

        if (field != null) {
            try {
                return field.get(instance);
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

        return null;
    }

    /**
     * setAccessible lets callers read and write private fields of platform classes; a missing
     * field surfaces as the NoSuchFieldException itself.
     */
    public static Field getField(Class<?> clazz, String name) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);

            return field;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static Method getMethod(Class<?> clazz, String name,
            Class<?>... parameterTypes) {
        try {
            // getDeclaredMethod only finds methods declared on this exact class, not inherited
            // ones, so callers must pass the declaring class.
            Method method = clazz.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);

            return method;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private void registerPatches() {
        try {
            List<Patch> patchList = new LinkedList<Patch>();
            patchList.add(new Html5VideoPatch());

            // Only available patches are kept, and the first patch under an id wins. An exception
            // during registration is swallowed, leaving whatever was added before it.
            for (Patch patch : patchList) {
                if (patch.isAvailable(context)) {
                    int id1 = patch.getId();
                    if (patches.get(id1) == null) {
                        patches.append(id1, patch);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public static void revertPatchById(int id) {
        if (instance == null) {
            return;
        }

        Patch patch = instance.patches.get(id);
        if (patch != null) {
            revertPatch(patch);
        }
    }

    public static void revertPatch(Patch patch) {
        if (instance == null) {
            return;
        }

        // When revert returns false, the patch stays registered and can still be applied.
        if (patch.revert(instance.context)) {
            instance.patches.remove(patch.getId());
        }
    }

    public static Object getStaticFieldValue(Class<?> clazz, String name) {
        Field field = getField(clazz, name);

        if (field != null) {
            try {
                // The class is passed as the target; Field.get ignores it for static fields.
                return field.get(clazz);
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

        return null;
    }

    public void applyPatch(int id, Object[] params) {
        // Works through the singleton, so nothing is applied before getInstance has succeeded;
        // unknown ids are ignored.
        if (instance == null || instance.patches.size() == 0) {
            return;
        }

        Patch patch = instance.patches.get(id);
        if (patch != null) {
            patch.apply(context, params);
        }
    }

    // 原样抛出异常（包括受检异常），不做包装
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked, so any Throwable is rethrown without the
        // compiler requiring a throws clause; the RuntimeException return type only lets callers
        // write throw.
        throw (T) thrown;
    }

}
