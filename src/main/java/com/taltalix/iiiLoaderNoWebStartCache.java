/*
 * Holds the loader's login and window settings (user name, password, remember-me, position, size,
 * skin) and keeps them by Java serialization of the whole object into .iiiloader.cache in the
 * user's home directory. The constructor reads any existing file into the new object's fields,
 * callers change them through the setters, and saveCache writes the current object back. Read and
 * write failures are printed and otherwise ignored, so the fields keep whatever they held before.
 */
package com.taltalix;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/*
 * Loader cache used outside Web Start: the same settings as iiiLoaderCache, kept in a file under
 * user.home instead of the JNLP persistence store.
 */
public class iiiLoaderNoWebStartCache implements iiiLoaderCacheIF, Serializable {
    public String userName;
    public String password;
    public Point location;
    public Dimension size;
    public String skin;
    /**
     * Boxed, so a deserialized value can be null. Deserialization does not run this initializer,
     * and getRememberMe treats null as false.
     */
    public Boolean rememberMe = Boolean.FALSE;

    public iiiLoaderNoWebStartCache() {
        // Deserialization does not run this constructor, because Java calls only the no-arg
        // constructor of the nearest non-serializable superclass, here Object. So reading the file
        // here does not recurse into loadCache.
        loadCache();
    }

    private static File getCacheFile() {
        return new File(System.getProperty("user.home"), ".iiiloader.cache");
    }

    public int getUpdateableCount() {
        return 0;
    }

    public void showCache() {
        System.out.println("Cache details start ---->");
        System.out.println("File: " + getCacheFile());
        System.out.println("User name: " + userName);
        // Prints only whether a password is set: null or empty prints nothing, anything else
        // prints six asterisks.
        System.out.println("Password: " + (password == null || password.length() == 0 ? "" : "******"));
        System.out.println("Remember me: " + getRememberMe());
        System.out.println("Location: " + location + " Size: " + size + " Skin: " + skin);
        System.out.println("<-- Cache details end");
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean getRememberMe() {
        return this.rememberMe != null && this.rememberMe.booleanValue();
    }

    public void setRememberMe(boolean rememberMe) {
        this.rememberMe = Boolean.valueOf(rememberMe);
    }

    public Point getLocation() {
        return this.location;
    }

    public void setLocation(Point location) {
        this.location = location;
    }

    public Dimension getSize() {
        return this.size;
    }

    public void setSize(Dimension size) {
        this.size = size;
    }

    public String getSkin() {
        return this.skin;
    }

    public void setSkin(String skin) {
        this.skin = skin;
    }

    private void loadCache() {
        File file = getCacheFile();
        // With no file, every field keeps its default: null, and remember-me false.
        if (!file.exists()) {
            return;
        }
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
            // The file must hold one serialized object of this class. If it holds anything else,
            // the read or the cast fails before any field is copied, and the catch below leaves
            // this object unchanged.
            iiiLoaderNoWebStartCache cache = (iiiLoaderNoWebStartCache) ois.readObject();
            this.userName = cache.userName;
            this.password = cache.password;
            this.location = cache.location;
            this.size = cache.size;
            this.skin = cache.skin;
            this.rememberMe = cache.rememberMe;
        } catch (Exception e) {
            System.out.println("Couldn't read " + file + ": " + e);
        }
    }

    /*
     * Writes the current settings to the cache file.
     */
    public void saveCache() {
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(getCacheFile()))) {
            // Writes the whole object, so every field goes to disk, and FileOutputStream replaces
            // the file's previous contents.
            oos.writeObject(this);
        } catch (Exception e) {
            System.out.println("Couldn't write " + getCacheFile() + ": " + e);
        }
    }
}
