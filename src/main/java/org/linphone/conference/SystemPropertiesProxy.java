/*
 * Reads Android system properties by reflection on the SystemProperties class, loaded through the
 * context's class loader. Each get overload looks up the static get method with the matching
 * number of String parameters and invokes it. getProp wraps the one-argument form and returns an
 * empty string on any exception it catches.
 */
package org.linphone.conference;

import android.content.Context;

import java.lang.reflect.Method;

import org.linphone.mediastream.Log;

public class SystemPropertiesProxy {
    /**
     * 获取系统属性，失败时返回空字符串
     * @param context 上下文
     * @param key property名字
     * @return 返回获取的key对应的property值
     */
    public static String getProp(Context context, String key) {

        try {
            return get(context, key);
        }catch (Exception e){
            Log.e("hute " + AlroNorApplication.errInfo(e));
            return "";
        }
    }

    /**
     * 获取系统属性
     * @param context 上下文
     * @param key property名字
     * @return 返回获取的key对应的property值
     * @throws IllegalArgumentException
     */
    public static String get(Context context, String key)
            throws IllegalArgumentException {
        // Stays empty when loading the class, finding the method or invoking it fails, because
        // those exceptions are swallowed below.
        String ret = "";
        try {
            ClassLoader cl = context.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            //参数类型
            @SuppressWarnings("rawtypes")
            Class[] typeArgs = new Class[1];
            typeArgs[0] = String.class;
            Method get = SystemProperties.getMethod("get", typeArgs);
            //参数
            Object[] valueArgs = new Object[1];
            // A null key makes this copy throw NullPointerException, which the generic catch
            // swallows, so an empty string is returned.
            valueArgs[0] = new String(key);
            // The method is static, so the Class object passed as receiver is ignored.
            ret = (String) get.invoke(SystemProperties, valueArgs);
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException is the only exception passed on to the caller; every other
            // failure returns the initial value.
            throw e;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * 获取系统属性
     * @param context 上下文
     * @param key property名字
     * @param defVal 默认值
     * @return 返回获取的key对应的property值,如果为空，返回defVal
     * @throws IllegalArgumentException
     */
    public static String get(Context context, String key, String defVal)
            throws IllegalArgumentException {
        // Returned unchanged if reflection fails; otherwise the result is the platform's value,
        // which falls back to defVal when the property is unset.
        String ret = defVal;
        try {
            ClassLoader cl = context.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            //参数类型
            @SuppressWarnings("rawtypes")
            Class[] typeArgs = new Class[2];
            typeArgs[0] = String.class;
            typeArgs[1] = String.class;
            Method get = SystemProperties.getMethod("get", typeArgs);
            //参数
            Object[] valueArgs = new Object[2];
            valueArgs[0] = new String(key);
            // A null defVal makes this copy throw NullPointerException, which is caught below, so
            // null is returned.
            valueArgs[1] = new String(defVal);
            ret = (String) get.invoke(SystemProperties, valueArgs);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
        }
        return ret;
    }
}
