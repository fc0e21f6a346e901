/*
 * Contract for the client cache: getters and setters for remembered login and window settings,
 * plus showCache for a diagnostic listing and saveCache to persist what the setters changed.
 */
package com.taltalix;

import java.awt.Dimension;
import java.awt.Point;

/*
 * Interface for the client cache.
 */
public interface iiiLoaderCacheIF
{
    public int getUpdateableCount();
    public void showCache();

    public String getUserName();
    public void setUserName(String userName);

    public String getPassword();
    public void setPassword(String password);

    public boolean getRememberMe();
    public void setRememberMe(boolean rememberMe);

    public Point getLocation();
    public void setLocation(Point location);

    public Dimension getSize();
    public void setSize(Dimension size);

    public String getSkin();
    public void setSkin(String skin);
    
    public void saveCache();

} // End interface iiiLoaderCacheIF
