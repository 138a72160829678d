/*
 * Every GL10 call on the proxy from Create lands in invoke. glGetString answers only GL_EXTENSIONS
 * and gives an empty string where a real GL10 names its vendor, renderer or version.
 */
package com.fennenia.framework;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GPU, which Robolectric does not have: a GL10 that answers
 * glGetIntegerv(GL_MAX_TEXTURE_SIZE) and glGetString(GL_EXTENSIONS), hands out texture names
 * from glGenTextures, and ignores every other call.
 */
public class StubGL10 implements InvocationHandler {
    private final int maxTextureSize;
    private final String extensions;
    private int lastTexture = 0;

    private StubGL10(int maxTextureSize, String extensions) {
        this.maxTextureSize = maxTextureSize;
        this.extensions = extensions;
    }

    public static GL10 Create(int maxTextureSize, String extensions) {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                new StubGL10(maxTextureSize, extensions));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "glGetIntegerv":
                if ((Integer) args[0] == GL10.GL_MAX_TEXTURE_SIZE) {
                    ((int[]) args[1])[(Integer) args[2]] = maxTextureSize;
                }
                return null;
            case "glGetString":
                return (Integer) args[0] == GL10.GL_EXTENSIONS ? extensions : "";
            case "glGenTextures":
                for (int i = 0; i < (Integer) args[0]; i++) {
                    ((int[]) args[1])[(Integer) args[2] + i] = ++lastTexture;
                }
                return null;
            default:
                return method.getReturnType() == int.class ? (Object) 0 : null;
        }
    }
}
