package com.selsaza.psnext.projectplanner;

/*
  the interface for all classes that want to provide a Task ID
*/
public interface TaskIDProvider extends ProjectIDProvider
{
    // get task ID
    long getTaskId();

    long getTaskVersion();
}
