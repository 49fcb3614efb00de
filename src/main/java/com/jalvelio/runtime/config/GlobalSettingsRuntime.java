/*
 * Adds to the default settings getters that read JVM system properties, the local host name and
 * this class's file timestamp. Nothing is cached, so every call reads its value again. Apart from
 * the date and time, the build values describe the JVM and host the code is running on. Several
 * getters are aliases that call another getter.
 */
package com.jalvelio.runtime.config;

import com.jalvelio.utils.GlobalSettings;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The default settings plus the build and the host the runtime is on. The build date and time are
 * those of the compiled classes.
 */
public class GlobalSettingsRuntime extends GlobalSettings {

    /**
     * Throws whatever the GlobalSettings constructor throws.
     */
    public GlobalSettingsRuntime() throws Exception {
        super();
    }

    private static Date buildDate() {
        try {
            // Reads the last-modified time of this class's own resource. URLConnection reports 0
            // when the time is unknown, which gives the epoch. A missing resource throws, and the
            // catch turns that into null.
            return new Date(GlobalSettingsRuntime.class.getResource("GlobalSettingsRuntime.class").openConnection().getLastModified());
        } catch (Exception e) {
            return null;
        }
    }

    private static String format(String pattern) {
        Date date = buildDate();
        // A new SimpleDateFormat is made on each call, in the JVM default time zone, so no
        // formatter is shared between threads.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public String getBuild() {
        // Just the version inherited from GlobalSettings.
        return getVersion();
    }

    public String getBuildDate() {
        return format("yyyy-MM-dd");
    }

    public String getBuildTime() {
        return format("HH:mm:ss");
    }

    public String getBuildUser() {
        // Reads the user running this JVM. Like every System.getProperty getter here, it returns
        // null when the property is unset.
        return System.getProperty("user.name");
    }

    public String getBuildHost() {
        try {
            // getLocalHost can throw UnknownHostException, and the caller then gets null.
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return null;
        }
    }

    public String getBuildJava() {
        return System.getProperty("java.version");
    }

    public String getBuildOS() {
        return System.getProperty("os.name");
    }

    public String getBuildOSVersion() {
        return System.getProperty("os.version");
    }

    public String getBuildOSArch() {
        return System.getProperty("os.arch");
    }

    public String getBuildOSUser() {
        return getBuildUser();
    }

    public String getBuildOSHost() {
        return getBuildHost();
    }

    public String getBuildOSJava() {
        return System.getProperty("java.runtime.name");
    }

    public String getBuildOSJavaVersion() {
        return getBuildJava();
    }

    public String getBuildOSJavaVendor() {
        return System.getProperty("java.vendor");
    }

    public String getBuildOSJavaHome() {
        return System.getProperty("java.home");
    }

    public String getBuildOSJavaTmpDir() {
        return System.getProperty("java.io.tmpdir");
    }

    public String getBuildOSJavaIoTmpDir() {
        return getBuildOSJavaTmpDir();
    }

    public String getBuildOSJavaCompiler() {
        return System.getProperty("java.compiler");
    }

    public String getBuildOSJavaCompilerVersion() {
        // Returns the class file format version the JVM supports, such as "61.0" on Java 17.
        return System.getProperty("java.class.version");
    }

    public String getBuildOSJavaVmName() {
        return System.getProperty("java.vm.name");
    }

    public String getBuildOSJavaVmVersion() {
        return System.getProperty("java.vm.version");
    }

    public String getBuildOSJavaVmVendor() {
        return System.getProperty("java.vm.vendor");
    }

    public String getBuildOSJavaVmInfo() {
        return System.getProperty("java.vm.info");
    }

    public String getBuildOSJavaVmSpecName() {
        return System.getProperty("java.vm.specification.name");
    }

    public String getBuildOSJavaVmSpecVersion() {
        return System.getProperty("java.vm.specification.version");
    }
}
