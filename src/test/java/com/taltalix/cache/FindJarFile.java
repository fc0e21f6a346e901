package com.taltalix.cache;

import com.taltalix.loader.JarCache;

/** Prints JarCache.Utils.findJarFile of its argument, as a program run in the working dir does. */
public class FindJarFile {
    public static void main(String[] args) throws Exception {
        // args[0] is a jar name; the path printed is relative to the working directory.
        System.out.println(JarCache.Utils.findJarFile(args[0]));
    }
}
