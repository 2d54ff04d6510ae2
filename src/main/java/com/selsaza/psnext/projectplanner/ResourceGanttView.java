/*
 * Empty class with no members, state or behaviour.
 */
package com.selsaza.psnext.projectplanner;

public class ResourceGanttView 
{
}
