/*
 * Plain holder of a string id and four int settings: background, icon font colour, more icon and
 * settings icon. Each has a setter and getter with no checks. Fields not set keep the defaults of
 * null for the id and 0 for the ints.
 */
package com.miretra.api;

/**
 *
 * Theme contains elements for a theme: background, icon font color, more icon, settings icon
 */
public class Theme {
    // Settings
    private String id;
    /**
     * Stored and returned exactly as given; nothing here interprets the value.
     */
    private int background;
    private int iconFontColor;
    private int moreIcon;
    private int settingsIcon;
    
    public void setId(String id) {
        this.id = id;
    }
    
    public String getId() {
        return this.id;
    }

    public void setBackground(int background) {
        this.background = background;
    }
    
    public int getBackground() {
        return this.background;
    }
    
    public void setIconFontColor(int iconFontColor) {
        this.iconFontColor = iconFontColor;
    }
    
    public int getIconFontColor() {
        return this.iconFontColor;
    }
    
    public void setMoreIcon(int moreIcon) {
        this.moreIcon = moreIcon;
    }
    
    public int getMoreIcon() {
        return this.moreIcon;
    }
    
    public void setSettingsIcon(int settingsIcon) {
        this.settingsIcon = settingsIcon;
    }
    
    public int getSettingsIcon() {
        return this.settingsIcon;
    }
}
