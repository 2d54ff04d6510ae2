/*
 * Declares the synchronous GWT RPC contract served at the relative path timesheetService. A caller
 * authenticates to obtain a LoginResponse, then passes its session id to the other calls: reading,
 * saving or submitting a TimesheetDTO, listing projects and tasks for the add-task dialog, and
 * logging out. Each method can fail with LightException.
 */
package com.selsaza.psnext.light.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.selsaza.psnext.light.shared.AddTaskData;
import com.selsaza.psnext.light.shared.AddTaskDialogData;
import com.selsaza.psnext.light.shared.AddTaskFilterSet;
import com.selsaza.psnext.light.shared.LightException;
import com.selsaza.psnext.light.shared.LoginResponse;
import com.selsaza.psnext.light.shared.TimesheetDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
 * The client side stub for the RPC service.
 */
@RemoteServiceRelativePath("timesheetService")
public interface TimesheetService extends RemoteService {
  public LoginResponse authentificate(String login, String password, String sessionId) throws LightException;

  /**
   * The parameter types here, including HashSet<Long>, are part of the RPC signature, so
   * TimesheetServiceAsync must declare the same types in the same order.
   */
  public TimesheetDTO readTimesheet(String resourceId, String sessionId, String dateFormat, String currency, HashSet<Long> taskIds) throws LightException;

  public void saveTimesheet(TimesheetDTO ts, String sessionId) throws LightException;
  
  /**
   * The two boolean flags are forwarded as given. The async counterpart names the first one
   * overWrite, which is harmless because GWT matches methods by position and type.
   */
  public ArrayList<String> submitTimesheet(TimesheetDTO ts, String sessionId, boolean overwrite, boolean saveChanges) throws LightException;

  public void logout(String sessionId) throws LightException;

  public AddTaskDialogData getAddTaskProjects(String sessionId, Double groupUid, Date startDate, Date endDate, AddTaskFilterSet addTaskFilterSet) throws LightException;

  public AddTaskDialogData getAddTaskTasks(String sessionId, AddTaskData parent, Date startDate, Date endDate, AddTaskFilterSet addTaskFilterSet) throws LightException;
  
  
}
