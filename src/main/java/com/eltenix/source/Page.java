/*
 * Describes one screen as a page name plus the package and activity that show it, with optional
 * places in a source cycle and a media cycle. Positions are held 0-based, with -1 meaning the page
 * is not in that cycle, and separate flags record membership. The full constructor derives both
 * the position and the flag from one 1-based number for each cycle.
 */
package com.eltenix.source;

public class Page {

    public static final String
            PAGE_HOME = "home",
            PAGE_MUSIC = "music",
            PAGE_VIDEO = "video",
            PAGE_IMAGE = "image",
            PAGE_A2DP = "a2dp",
            PAGE_FM = "fm",
            PAGE_GPS = "gps",
            PAGE_BACKCAR = "backcar",
            PAGE_BTCALL = "btcall",
            PAGE_BTPB = "btpb",
            PAGE_BTSET = "btset",
            PAGE_SETTING = "setting",
            PAGE_SYSINFO = "sysinfo",
            PAGE_WIFI = "wifi",
            PAGE_DISPLAY = "display",
            PAGE_EQ = "eq",
            PAGE_CARSETTING = "carsetting";


    /**
     * Attribute keys for the page name, the source and media positions, the package and the
     * activity.
     */
    public static final String
            ATTR_NAME = "name",
            ATTR_SRC = "isSrc",
            ATTR_MEDIA = "isMedia",
            ATTR_PACKAGE = "package",
            ATTR_ACTIVITY = "activity";
    private String pageName;
    private String packageName;
    private String activityName;
    /**
     * Package-private, so code in the same package can set these flags directly without the
     * setters.
     */
    boolean isSrcPage;
    boolean isMediaPage;
    /**
     * Stays -1 when the no-argument constructor is used, and both flags stay false.
     */
    private int sourcePos = -1;
    private int mediaPos = -1;

    public Page() {
    }

    /**
     * srcPos and mediaPos are 1-based places in the source and media cycles, as the isSrc and
     * isMedia attributes give them; 0 leaves the page out of that cycle.
     */
    public Page(String pageName, String packageName, String activityName, int srcPos, int mediaPos) {
        this.pageName = pageName;
        this.packageName = packageName;
        this.activityName = activityName;
        // Converts to 0-based: a srcPos of 2 becomes 1 and marks a source page, while 0 becomes -1
        // and leaves isSrcPage false.
        this.sourcePos = srcPos - 1;
        this.mediaPos = mediaPos - 1;
        this.isSrcPage = srcPos > 0;
        this.isMediaPage = mediaPos > 0;
    }

    public int getSourcePos() {
        return sourcePos;
    }

    /**
     * Takes an already 0-based value and leaves isSrcPage untouched, so the two must be kept
     * consistent by hand.
     */
    public void setSourcePos(int sourcePos) {
        this.sourcePos = sourcePos;
    }

    public int getMediaPos() {
        return mediaPos;
    }

    /**
     * Same as setSourcePos: the value is 0-based and isMediaPage is not updated.
     */
    public void setMediaPos(int mediaPos) {
        this.mediaPos = mediaPos;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public boolean isSrcPage() {
        return isSrcPage;
    }

    public void setSrcPage(boolean srcPage) {
        isSrcPage = srcPage;
    }

    public boolean isMediaPage() {
        return isMediaPage;
    }

    public void setMediaPage(boolean mediaPage) {
        isMediaPage = mediaPage;
    }

    /**
     * The source and media positions are not included in this text.
     */
    public String toString() {
        return "Page:" + pageName + " Package:" + packageName + " Activity:" + activityName + " isSrc:" + isSrcPage + " isMedia:" + isMediaPage;
    }
}
