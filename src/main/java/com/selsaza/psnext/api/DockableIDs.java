/*
 * Holds string identifiers for the default dockable windows, grouped into portfolio, planner and
 * resource windows. The class has only public static final fields and no behaviour, so a window is
 * matched by the string value, which often differs from the constant's name.
 */
package com.selsaza.psnext.api;

/**
 * The set of identifiers for the default application windows.
 */
public class DockableIDs {
    /**
     * Every value in this class is distinct, so no single key names two windows.
     */
    public final static String PORTFOLIO_FOLDER_VIEW = "PORTFOLDER_VIEW";
    public final static String PORTFOLIO_GANTT_VIEW = "PORTFOLIOGANTT_VIEW";
    public final static String PORTFOLIO_PROJECT_LIST_VIEW = "PORTFOLIOPROJLIST_VIEW";
    public final static String PORTFOLIO_RANKING_VIEW = "PORTFOLIORANK_VIEW";

    public final static String PLANNER_COST_UTILIZATION_VIEW = "COSTUTIL_VIEW";
    public final static String PLANNER_GRAPH_VIEW = "GRAPH_VIEW";
    public final static String PLANNER_NETWORK_VIEW = "NETWORK_VIEW";
    public final static String PLANNER_OUTLINE_VIEW = "OUTLINE_VIEW";
    /**
     * This value differs from PORTFOLIO_PROJECT_LIST_VIEW's, so the planner and portfolio project
     * lists are told apart.
     */
    public final static String PLANNER_PROJECT_LIST_VIEW = "PROJLIST_VIEW";
    public final static String PLANNER_RESOURCE_UTILIZATION_VIEW = "RESUTIL_VIEW";
    public final static String PLANNER_TASK_UTILIZATION_VIEW = "TASKUTIL_VIEW";
    public final static String PLANNER_TASK_GANTT_VIEW = "TASKGANTT_VIEW";
    public final static String PLANNER_COST_ASSIGNMENT_VIEW = "COSTASSIGN_VIEW";
    public final static String PLANNER_LABOR_ASSIGNMENT_VIEW = "LABORASSIGN_VIEW";
    public final static String PLANNER_LINKS_VIEW = "LINKS_VIEW";
    public final static String PLANNER_TASK_STEPS_VIEW = "TASKSTEP_VIEW";

    public final static String RESOURCE_CONTRACT_VIEW = "RAC_VIEW";
    public final static String RESOURCE_ORGANIZATION_TREE_VIEW = "ORGTREE_VIEW";
    public final static String RESOURCE_VIEW = "RESDEFINITION_VIEW";

}
