/*
 * Writes and reads the ten AddTaskData fields as a fixed sequence of strings and doubles for GWT
 * RPC. The sequence is project id, project Iid, project name, task id, task Iid, task name, work
 * package id, work package name, work package task id and parent id. deserialize must read in
 * exactly the same order and with the same types that serialize writes; any change must be made in
 * both methods together. instantiate only builds an empty object, and deserialize then fills it.
 */
package com.selsaza.psnext.light.shared;

import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.client.rpc.SerializationStreamReader;
import com.google.gwt.user.client.rpc.SerializationStreamWriter;

public final class AddTaskData_CustomFieldSerializer {
    public static void deserialize(SerializationStreamReader streamReader, com.selsaza.psnext.light.shared.AddTaskData instance) throws SerializationException {
        if (instance == null) {
            throw new NullPointerException("Null TimesheetDTO");
        }

        instance.setProjectId(streamReader.readString());
        // A Double is always created here, so an Iid that was null when sent comes back as 0.0,
        // never null.
        instance.setProjectIid(new Double(streamReader.readDouble()));
        instance.setProjectName(streamReader.readString());
        instance.setTaskId(streamReader.readString());
        instance.setTaskIid(new Double(streamReader.readDouble()));
        instance.setTaskName(streamReader.readString());
        instance.setWorkPackageId(streamReader.readString());
        instance.setWorkPackageName(streamReader.readString());
        instance.setWorkPackageTaskId(streamReader.readString());
        instance.setParentId(streamReader.readString());
    }

    /**
     * Reads nothing from the stream; the field values are filled in afterwards by deserialize.
     */
    public static com.selsaza.psnext.light.shared.AddTaskData instantiate(SerializationStreamReader streamReader) throws SerializationException {
        return new com.selsaza.psnext.light.shared.AddTaskData();
    }

    public static void serialize(SerializationStreamWriter streamWriter, com.selsaza.psnext.light.shared.AddTaskData instance) throws SerializationException {
        if (instance == null) {
            throw new NullPointerException("Null TimesheetDTO");
        }

        streamWriter.writeString(instance.getProjectId());
        // A null Iid is written as 0, since writeDouble takes a primitive. Null and 0.0 therefore
        // cannot be told apart after a round trip.
        streamWriter.writeDouble(instance.getProjectIid() == null ? 0d : instance.getProjectIid().doubleValue());
        streamWriter.writeString(instance.getProjectName());
        streamWriter.writeString(instance.getTaskId());
        streamWriter.writeDouble(instance.getTaskIid() == null ? 0d : instance.getTaskIid().doubleValue());
        streamWriter.writeString(instance.getTaskName());
        streamWriter.writeString(instance.getWorkPackageId());
        streamWriter.writeString(instance.getWorkPackageName());
        streamWriter.writeString(instance.getWorkPackageTaskId());
        streamWriter.writeString(instance.getParentId());
    }
}
