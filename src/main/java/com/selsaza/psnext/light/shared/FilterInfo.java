package com.selsaza.psnext.light.shared;

import java.io.Serializable;

/**
 * One filter choice of the add-task dialog: its id, name and help text, and its type
 * (0 = a project filter, any other = a task filter).
 */
public class FilterInfo implements Serializable {

	private static final long serialVersionUID = -1L;

	private int type;
	private int id;
	private String name;
	private String helpText;

	public FilterInfo() {
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHelpText() {
		return helpText;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}
}
