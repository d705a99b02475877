package com.quanotro.build.db_changes.anttask;

/**
 * Ant task to run table changing script against ORS database.
 */
public class UpdateOrsDatabase extends UpdateMasterDatabase {
    /**
     * Same task as the Master update, but scripts come from the ORS subfolder and the user can
     * repeat it for several databases.
     */
    public UpdateOrsDatabase() {
        this.cmxType = ORS;
    }
}
