/*
 * Carries the context that configuration loading needs: the sandbox, import options, scalar list,
 * solution id, permission roles, servlet jobs, named items, view preferences, item lists, issue
 * type, a unique-key set and a mapping table. It only stores its constructor arguments in public
 * fields, with no logic. The short constructor takes view preferences from the sandbox and leaves
 * the other extra fields null.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.util.ConfigImportDialog;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.ScalarArrayList;
import com.selsaza.psnext.util.ServletJobNamedItemList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class CFGLoadInfo
{
  public Sandbox sandbox;
  public ConfigImportDialog.ConfigImportOptions importOptions;
  public ScalarArrayList scalars;
  /**
   * Holds the solutionId constructor argument.
   */
  public long internalId;
  public PermRolesSetupItem permRoles;
  public ServletJobNamedItemList servletJobs;
  public NamedItemList namedItems;
  public ViewPreferences viewPrefs;
  public List items;
  public List extraItems;
  public IssueTypeObject issueType;
  public HashSet uniqueKeys;
  public HashMap mappings;

  public CFGLoadInfo(Sandbox sandbox, ScalarArrayList scalars, long solutionId, PermRolesSetupItem permRoles, ServletJobNamedItemList servletJobs, NamedItemList namedItems)
  {
    // Reads view preferences from the sandbox at construction, so sandbox must not be null here.
    this(sandbox, null, scalars, solutionId, permRoles, servletJobs, namedItems, sandbox.getPreferences().getViewPreferences(), null, null, null, null, null);
  }

  public CFGLoadInfo(Sandbox sandbox, ConfigImportDialog.ConfigImportOptions importOptions, ScalarArrayList scalars, long solutionId, PermRolesSetupItem permRoles, ServletJobNamedItemList servletJobs, NamedItemList namedItems, ViewPreferences viewPrefs,
      List items, List extraItems, IssueTypeObject issueType, HashSet uniqueKeys, HashMap itemMapping)
  {
    this.sandbox = sandbox;
    this.importOptions = importOptions;
    this.scalars = scalars;
    this.internalId = solutionId;
    this.permRoles = permRoles;
    this.servletJobs = servletJobs;
    this.namedItems = namedItems;
    this.viewPrefs = viewPrefs;
    this.items = items;
    this.extraItems = extraItems;
    this.issueType = issueType;
    this.uniqueKeys = uniqueKeys;
    this.mappings = itemMapping;
  }
}
