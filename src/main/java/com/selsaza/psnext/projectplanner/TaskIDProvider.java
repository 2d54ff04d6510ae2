package com.selsaza.psnext.projectplanner;

/*
  the interface for all classes that want to provide a Task ID
*/
public interface TaskIDProvider extends ProjectIDProvider
{
    // get task ID
    long getTaskId();

    long getTaskVersion();

    // get the id the provider's tasks are filed under: the project's, unless the provider
    // (e.g. a work package) stands for a sub-project of its own
    default long getProjectId() { return getProjectID(); }
}
