package com.ss.android.dypay.miniapplog.util;

/**
 * Gets a system property by reflection.
 */
public class SystemPropertyReader {
    public static volatile Object systemProps = null;

    public static String getSystemProperty(String key, String defaultValue) {
        try {
            // This is double-checked locking. The volatile field makes the loaded class
            // visible to other threads.
            if (systemProps == null) {
                synchronized (SystemPropertyReader.class) {
                    if (systemProps == null) {
                        try {
                            // If the lookup fails, the field stays null, and the next call tries
                            // again under the lock.
                            systemProps = Class.forName("android.os.SystemProperties");
                        } catch (Throwable t) {
                            //ignore
                        }
                    }
                }
            }

            Object props = systemProps;
            if (props == null) {
                return defaultValue;
            }
            // Any reflection failure falls through to the catch and returns defaultValue.
            return (String) ((Class<?>) props).getMethod("get", String.class, String.class).invoke(null, key, defaultValue);
        } catch (Throwable t) {
            String message = "Get key: " + key + "value default:{} by reflection failed";
            return defaultValue;
        }
    }
}
