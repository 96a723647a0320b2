// Stand-in for the device's part under Robolectric: Robolectric leaves DexFile.entries()
// unimplemented, so this shadow lists the app's classes as the dex file does on a device,
// from the class path's directories and jars. Registered in robolectric.properties.
package com.qualetra.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import dalvik.system.DexFile;

@Implements(DexFile.class)
public class ShadowDexFile {

    @Implementation
    protected Enumeration<String> entries() {
        // Unlike Android's DexFile, whose entries() names only its own dex file's classes, this
        // ignores which file was opened and names every class on the class path, libraries and
        // tests included.
        List<String> classNames = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File file = new File(entry);
            if (file.isDirectory()) {
                addClasses(file, "", classNames);
            } else if (entry.endsWith(".jar")) {
                try (JarFile jar = new JarFile(file)) {
                    for (JarEntry jarEntry : Collections.list(jar.entries())) {
                        addClass(jarEntry.getName(), classNames);
                    }
                } catch (IOException ignored) {
                    // not a readable jar: nothing of the app's code in it
                }
            }
        }
        return Collections.enumeration(classNames);
    }

    private static void addClasses(File directory, String prefix, List<String> classNames) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addClasses(file, prefix + file.getName() + "/", classNames);
            } else {
                addClass(prefix + file.getName(), classNames);
            }
        }
    }

    private static void addClass(String path, List<String> classNames) {
        if (path.endsWith(".class")) {
            classNames.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
        }
    }
}
