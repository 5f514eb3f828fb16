/*
 * Builds a GL10 from a dynamic proxy that records each call as an array of the method name
 * followed by its arguments, in call order; named() filters that list by method name.
 */
package com.syvafen.arcompass;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** Test helper: a GL10 that records each call (method name and arguments); glGenTextures hands out 1, 2, 3... */
final class RecordingGL {
    final List<Object[]> calls = new ArrayList<>();
    private int nextTexture = 1;

    final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
            (proxy, method, args) -> {
                Object[] call = new Object[1 + (args == null ? 0 : args.length)];
                call[0] = method.getName();
                if (args != null) System.arraycopy(args, 0, call, 1, args.length);
                calls.add(call);
                if (method.getName().equals("glGenTextures")) {
                    int[] ids = (int[]) args[1];
                    // The arguments are (count, array, offset), so count ids are written starting
                    // at the offset, continuing from the last id handed out.
                    for (int i = 0; i < (int) args[0]; i++) ids[(int) args[2] + i] = nextTexture++;
                }
                Class<?> r = method.getReturnType();
                // int methods return 0, boolean ones false, and every other return type null.
                return r == int.class ? 0 : r == boolean.class ? false : null;
            });

    List<Object[]> named(String name) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] c : calls) if (c[0].equals(name)) out.add(c);
        return out;
    }
}
