/*
 * Stand-in for the device's launcher API (jp.norvemex.internal.id), a part of the device firmware that
 * cannot be had here; it is not a rebuild of it. Only the members the app calls.
 */
package jp.norvemex.internal.id.model;

import android.content.ComponentName;

/** The launcher's component and the size of its home screens. */
public class LauncherInfo {

    private final ComponentName launcher;
    private final int homescreenRows;
    private final int homescreenColumns;
    private final int activeHomeScreens;
    private final int maxHomeScreens;
    private final int maxHotseatCells;

    public LauncherInfo(ComponentName launcher, int homescreenRows, int homescreenColumns,
            int activeHomeScreens, int maxHomeScreens, int maxHotseatCells) {
        this.launcher = launcher;
        this.homescreenRows = homescreenRows;
        this.homescreenColumns = homescreenColumns;
        this.activeHomeScreens = activeHomeScreens;
        this.maxHomeScreens = maxHomeScreens;
        this.maxHotseatCells = maxHotseatCells;
    }

    public ComponentName getLauncher() {
        return launcher;
    }

    public int getHomescreenRows() {
        return homescreenRows;
    }

    public int getHomescreenColumns() {
        return homescreenColumns;
    }

    public int getActiveHomeScreens() {
        return activeHomeScreens;
    }

    public int getMaxHomeScreens() {
        return maxHomeScreens;
    }

    public int getMaxHotseatCells() {
        return maxHotseatCells;
    }
}
