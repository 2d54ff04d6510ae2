package com.selsaza.psnext.framework;

/**
 * A panel shown in an OrganizedPOMgr window (a view of organized objects or a form on one): a
 * Plugin the manager's tab starts and stops with itself. Before the manager's refresh runs, each
 * open plugin is told so through prepareRefresh(); a plugin with pending state to settle first
 * overrides it.
 */
public interface OrganizedPOPlugin extends Plugin {
	default void prepareRefresh() {
	}
}
