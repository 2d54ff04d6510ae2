package com.selsaza.psnext.framework;

/**
 * The scratch tables of a dataset generation run on a server sandbox (GenerateProjectDataJob).
 * The job writes its datasets into the task, project, timesheet and FieldDataSet tables
 * themselves, and no table definition of the program names a table of its own: there is
 * nothing to create before the run, nor to drop after it.
 */
public class ScratchTables {

    public void create() {
    }

    public void drop() {
    }
}
