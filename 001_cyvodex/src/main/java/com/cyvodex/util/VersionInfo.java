package com.cyvodex.util;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public final class VersionInfo {
    private static final int MAJOR, MINOR, PATCH, BUILD;
    private static final String CLIENT, JAR, BUILT;

    static {
        Attributes a = getAttributes();
        // If the matched manifest lacks one of these attributes, parseInt gets null and throws,
        // and class initialisation fails.
        MAJOR = Integer.parseInt(a.getValue("Version-Major"));
        MINOR = Integer.parseInt(a.getValue("Version-Minor"));
        PATCH = Integer.parseInt(a.getValue("Version-Patch"));
        BUILD = 0;
        CLIENT = String.format("%d.%d.%d.%d", MAJOR, MINOR, PATCH, BUILD);
        // Implementation-Version 3.2.0 gives "cyvodex-jdbc-3.2.0.jar".
        JAR = String.format("cyvodex-jdbc-%s.jar", a.getValue("Implementation-Version"));
        BUILT = a.getValue("Built");
    }

    private static Attributes getAttributes() {
        try {
            Enumeration<URL> e = VersionInfo.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
            while (e.hasMoreElements()) {
                Attributes a = new Manifest(e.nextElement().openStream()).getMainAttributes();
                // The first manifest on the class path whose Artifact-Id is cyvodex-jdbc
                // wins, and later matches are never read.
                if ("cyvodex-jdbc".equals(a.getValue("Artifact-Id")))
                    return a;
            }
        }
        catch (IOException x) {}
        // No matching manifest: every attribute reads as "0"
        return new Attributes() {
            @Override
            public String get(Object o) {
                return "0";
            }
        };
    }

    public static int getMinorVersion() {
        return MINOR;
    }

    public static int getMajorVersion() {
        return MAJOR;
    }

    public static int getPatchNumber() {
        return PATCH;
    }

    public static int getBuildNumber() {
        return BUILD;
    }

    public static String getClientVersion() {
        return CLIENT;
    }

    public static String getJarFileName() {
        return JAR;
    }

    public static String compiledAt() {
        return BUILT;
    }

    /**
     * This method returns the JDBC specification version which is this driver specifically
     * written for.
     * Note that it will always be the same string, "4.2".
     */
    public static String getJDBCVersion() {
        return "4.2";
    }

    /**
     * This method returns the JDBC specification major version number which is this driver
     * specifically written for.
     * Note that it will always be the same value, 4.
     */
    public static int getJDBCMajorVersion() {
        return 4;
    }

    /**
     * This method returns the JDBC specification minor version number which is this driver
     * specifically written for.
     * Note that it will always be the same value, 2.
     */
    public static int getJDBCMinorVersion() {
        return 2;
    }
}
