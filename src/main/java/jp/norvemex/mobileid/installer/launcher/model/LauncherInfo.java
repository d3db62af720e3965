package jp.norvemex.mobileid.installer.launcher.model;

import android.content.ComponentName;

/**
 * Model data class with fields sufficient to maintain the Launcher data.
 * 
 */
public class LauncherInfo {

    /** Assumed default number of active home screens. */
    public static final int DEFAULT_ACTIVE_HOMESCREENS = 5;

    /** Assumed default number of home screen columns. */
    public static final int DEFAULT_HOMESCREEN_COLUMNS = 4;

    /** Assumed default number of home screen rows. */
    public static final int DEFAULT_HOMESCREEN_ROWS = 4;

    /** Assumed default maximum number of home screens. */
    public static final int DEFAULT_MAX_HOMESCREENS = 5;

    /** Assumed default maximum number of hotseat cells. */
    public static final int DEFAULT_MAX_HOTSEAT_CELLS = 5;

    /** Specifies the number of active (used) homescreens configured. */
    private int activeHomeScreens;

    /**
     * Specifies the maximum number of columns supported by the homescreens.
     */
    private int homescreenColumns;

    /** Specifies the maximum number of rows supported by the homescreens. */
    private int homescreenRows;

    /** Specifies the component name of the launcher. */
    private ComponentName launcher;

    /** Specifies the maximum number of HomeScreens supported. */
    private int maxHomeScreens;

    /** Specifies the maximum number of HotSeatCells supported. */
    private int maxHotSeatCells;

    /**
     * Counts start at 0 and launcher at null; the DEFAULT_ constants are never applied by this
     * class.
     */
    public int getActiveHomeScreens() {
        return activeHomeScreens;
    }

    public int getHomescreenColumns() {
        return homescreenColumns;
    }

    public int getHomescreenRows() {
        return homescreenRows;
    }

    public ComponentName getLauncher() {
        return launcher;
    }

    public int getMaxHomeScreens() {
        return maxHomeScreens;
    }

    public int getMaxHotSeatCells() {
        return maxHotSeatCells;
    }

    /**
     * The setters store any value without range checks.
     */
    public void setActiveHomeScreens(int activeHomeScreens) {
        this.activeHomeScreens = activeHomeScreens;
    }

    public void setHomescreenColumns(int homescreenColumns) {
        this.homescreenColumns = homescreenColumns;
    }

    public void setHomescreenRows(int homescreenRows) {
        this.homescreenRows = homescreenRows;
    }

    public void setLauncher(ComponentName launcher) {
        this.launcher = launcher;
    }

    public void setMaxHomeScreens(int maxHomeScreens) {
        this.maxHomeScreens = maxHomeScreens;
    }

    public void setMaxHotSeatCells(int maxHotSeatCells) {
        this.maxHotSeatCells = maxHotSeatCells;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so subclasses show their own name.
        StringBuilder sb = new StringBuilder("Class[" + this.getClass().getName() + "]:");
        // launcher must be set before toString is called, because its toString is invoked
        // directly.
        sb.append(" launcher = " + launcher.toString());
        sb.append(" homescreenRows = " + homescreenRows);
        sb.append(" homescreenColumns = " + homescreenColumns);
        sb.append(" activeHomeScreens = " + activeHomeScreens);
        sb.append(" maxHomeScreens = " + maxHomeScreens);
        sb.append(" maxHotSeatCells = " + maxHotSeatCells);
        return sb.toString();
    }
}
