/*
 * Mirrors TimesheetService for GWT's asynchronous calls. Each method takes the same arguments
 * followed by an AsyncCallback whose type parameter is the synchronous return type, with Void for
 * the two methods that return nothing. Calls return at once, and the result or the LightException
 * arrives through the callback. Follow-up work, such as using the session from authentificate,
 * therefore belongs in onSuccess.
 */
package com.selsaza.psnext.light.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.selsaza.psnext.light.shared.AddTaskData;
import com.selsaza.psnext.light.shared.AddTaskDialogData;
import com.selsaza.psnext.light.shared.AddTaskFilterSet;
import com.selsaza.psnext.light.shared.LoginResponse;
import com.selsaza.psnext.light.shared.TimesheetDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
 * The async counterpart of <code>TimesheetService</code>.
 */
public interface TimesheetServiceAsync {
  void authentificate(String login, String password, String sessionId, AsyncCallback<LoginResponse> callback);
  
  void readTimesheet(String resourceId, String sessionId, String dateFormat, String currency, HashSet<Long> taskIds, AsyncCallback<TimesheetDTO> callback);

  void saveTimesheet(TimesheetDTO ts, String sessionId, AsyncCallback<Void> callback);
  
  void submitTimesheet(TimesheetDTO ts, String sessionId, boolean overWrite, boolean saveChanges, AsyncCallback<ArrayList<String>> callback);
  
  void getAddTaskProjects(String sessionId, Double groupUid, Date startDate, Date endDate, AddTaskFilterSet addTaskFilterSet, AsyncCallback<AddTaskDialogData> callback);

  void getAddTaskTasks(String sessionId, AddTaskData parent, Date startDate, Date endDate, AddTaskFilterSet addTaskFilterSet, AsyncCallback<AddTaskDialogData> callback);
  
  void logout(String sessionId, AsyncCallback<Void> callback);

  public static final class Util {
  }


}
