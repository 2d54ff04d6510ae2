/*
 * Stand-in for OmegaT (org.omegat, no registry serves it): a segment of a translation memory: source, translation and the file it came from.
 */
package org.omegat.core.data;

public class TransMemory
{
    public final String source;
    public final String translation;
    public final String projectName;

    public TransMemory(String source, String translation, String projectName)
    {
        this.source = source;
        this.translation = translation;
        this.projectName = projectName;
    }
}
