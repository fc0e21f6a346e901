/*
 * Keeps the login user name, password, remember-me flag, window location and size, and skin
 * between runs. It does this by serializing a whole iiiLoaderCache object into the JNLP
 * PersistenceService entry keyed by the application codebase. The constructor sets defaults, then
 * loadCache copies any stored values over them. Callers change fields through the setters and call
 * saveCache to write them back. Missing JNLP services are ignored, so outside Java Web Start the
 * object keeps its defaults and saveCache writes nothing. showCache prints a diagnostic listing of
 * the Web Start download cache.
 */
package com.taltalix;

import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import javax.jnlp.BasicService;
import javax.jnlp.DownloadService2;
import javax.jnlp.FileContents;
import javax.jnlp.PersistenceService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;

public class iiiLoaderCache implements iiiLoaderCacheIF, Serializable {
    private static final String VERSION = "$Id: iiiLoaderCache.java 207124 2013-04-10 23:48:46Z devuser $ $Rev: 207124 $ $Date: 2013-04-10 23:48:46 +0000 (Wed, 10 Apr 2013) $";
    public String userName;
    public String password;
    public Point location;
    public Dimension size;
    public String skin;
    /**
     * Boxed, so a deserialized object can hold null; the constructor starts it at FALSE.
     */
    public Boolean rememberMe;

    /**
     * Deserialization in loadCache does not run this constructor, since Object is the first
     * non-serializable superclass, so reading a stored cache never starts another load.
     */
    public iiiLoaderCache() {
        userName = null;
        password = null;
        location = null;
        size = null;
        skin = null;
        rememberMe = Boolean.FALSE;

        loadCache();
    }

    /**
     * Matches by substring anywhere in the path, so a cached name containing any of the three jar
     * names, with any prefix or suffix, is reported as deleted.
     */
    private boolean ignoreDeletedFile(String url) {
        if (url.indexOf("commons-beanutils.jar") == -1
                && url.indexOf("SigPlus2_52.jar") == -1
                && url.indexOf("webStartProgress.jar") == -1) {

            return false;
        } else {
            return true;  // These jar files are treated as deleted even if still cached.
        }

    }

    /**
     * Always reports zero; no resources are counted.
     */
    public int getUpdateableCount() {
        return 0;
    }

    public void showCache() {
        System.out.println("Cache details start ---->");

        try {
            BasicService bs = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
            System.out.println("Codebase: " + bs.getCodeBase());

            DownloadService2 service = (DownloadService2) ServiceManager.lookup("javax.jnlp.DownloadService2");
            DownloadService2.ResourceSpec spec = new DownloadService2.ResourceSpec(bs.getCodeBase().toString() + ".*", null, 0);
            DownloadService2.ResourceSpec[] results = service.getCachedResources(spec);

            System.out.println("Cached resources: " + results.length);
            for (DownloadService2.ResourceSpec result : results) {
                String url = result.getUrl();
                url = url.substring(bs.getCodeBase().toString().length());
                if (url.indexOf("/") == -1) {
                    if (ignoreDeletedFile(url)) {
                        System.out.println("** ignore deleted -- " + result.getUrl() + "; " + result.getVersion() + "; " + result.getLastModified() + "; " + result.getType() + "; " + result.getSize());
                    } else {
                        System.out.println(result.getUrl() + "; " + result.getVersion() + "; " + result.getLastModified() + "; " + result.getType() + "; " + result.getSize());
                    }
                }
            }

            results = service.getUpdateAvailableResources(spec);

            System.out.println("Updatable resources:");
            for (DownloadService2.ResourceSpec result : results) {
                String url = result.getUrl();
                url = url.substring(bs.getCodeBase().toString().length());
                if (url.indexOf("/") == -1) {
                    System.out.println("Url=" + result.getUrl() + " Version=" + result.getVersion() + " Last modified=" + result.getLastModified() + " Type=" + result.getType() + " Size=" + result.getSize());
                }
            }
        } catch (UnavailableServiceException ex) {
        } catch (UnsupportedOperationException ex) {
            // a Web Start host may not offer the cached resource lists
            System.out.println(ex);
        }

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

    /**
     * A null rememberMe, which a stored object can carry, reads as false.
     */
    public boolean getRememberMe() {
        boolean isRememberMe = false;
        if (this.rememberMe != null) {
            isRememberMe = this.rememberMe.booleanValue();
        }
        return isRememberMe;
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
        PersistenceService persistenceService;
        BasicService basicService;

        try {
            basicService = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
            URL codebase = basicService.getCodeBase();
            persistenceService = (PersistenceService) ServiceManager.lookup("javax.jnlp.PersistenceService");

            try {
                FileContents appSettings = persistenceService.get(codebase);

                // Any failure here, including a missing entry or a stored object of another class,
                // goes to the catch below before any field is copied, so the constructor's
                // defaults stay in place.
                ObjectInputStream ois = new ObjectInputStream(appSettings.getInputStream());
                iiiLoaderCache cache = (iiiLoaderCache) ois.readObject();

                this.userName = cache.userName;
                this.password = cache.password;
                this.location = cache.location;
                this.size = cache.size;
                this.skin = cache.skin;
                this.rememberMe = cache.rememberMe;
                ois.close();
            } catch (Exception e) {
                // No usable stored settings; create the persistence entry.
                try {
                    // Reserves an entry of up to 16000 bytes for later saveCache calls to write
                    // into.
                    long maxsize = 16000;
                    persistenceService.create(codebase, maxsize);
                } catch (MalformedURLException murle) {
                    murle.printStackTrace();
                } catch (IOException ioe) {
                }
            }
        } catch (UnavailableServiceException use) {
        }
    }

    /*
     * Writes the current settings to the JNLP persistence store.
     */
    public void saveCache() {
        PersistenceService persistenceService;
        BasicService basicService;

        try {
            basicService = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
            URL codebase = basicService.getCodeBase();

            persistenceService = (PersistenceService) ServiceManager.lookup("javax.jnlp.PersistenceService");

            try {
                // This temporary object's own constructor reloads the stored values first. So when
                // location, size or skin is null here, nothing is copied for it, and the
                // previously stored value is written back unchanged.
                iiiLoaderCache cache = new iiiLoaderCache();

                cache.userName = this.getUserName();
                cache.password = this.getPassword();
                if (this.getLocation() != null) {
                    cache.location = new Point(this.getLocation());
                }
                if (this.getSize() != null) {
                    cache.size = new Dimension(this.getSize());
                }
                if (this.getSkin() != null) {
                    cache.skin = this.getSkin();
                }
                cache.rememberMe = Boolean.valueOf(this.getRememberMe());

                FileContents fc = persistenceService.get(codebase);
                // getOutputStream(true) overwrites the entry. Any exception during the write is
                // swallowed, so a failed save leaves no trace.
                ObjectOutputStream oos = new ObjectOutputStream(fc.getOutputStream(true));
                oos.writeObject(cache);
                oos.flush();
                oos.close();
            } catch (Exception e) {
            }
        } catch (UnavailableServiceException use) {
        }
    }


} // End class iiiLoaderCache
