package com.selsaza.psnext.framework;

import java.io.Serializable;

/**
 * The result of a server-side load: the loaded objects and the text of the errors met while
 * loading them (empty when there were none). Loaders of ProjectHierarchyManager return it so that
 * callers can collect the errors of several loads. {@code value}/{@code errors} and
 * {@code objects}/{@code message} hold the same result.
 */
public class ObjectStringBundle implements Serializable {
	public static final long serialVersionUID = 1L;

	public Object value;
	public String errors = "";
	public Object objects;
	public String message = "";

	public ObjectStringBundle() {
	}

	public ObjectStringBundle(Object value, String errors) {
		this.value = value;
		this.objects = value;
		this.errors = errors == null ? "" : errors;
		this.message = this.errors;
	}
}
