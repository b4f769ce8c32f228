/*
 * Defines a routing rule in public fields: a selector, an allowed path, a set of allowed
 * HTTP-style actions, a receiver link and a flag for keeping the auth header. equals and hashCode
 * use these five fields only.
 */
package com.pelvanix.databus.model;

import java.util.Objects;
import java.util.Set;

public class Route extends Document {
	public String selector;
	public String allowedPath;
	public Set<Action> allowedActions;
	public String receiverLink;
	/**
	 * This is boxed, so it can be null as well as true or false, and equals treats null as a value
	 * of its own.
	 */
	public Boolean retainAuthHeader;

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		Route route = (Route) o;
		return Objects.equals(selector, route.selector) && Objects.equals(allowedPath, route.allowedPath)
				&& Objects.equals(allowedActions, route.allowedActions)
				&& Objects.equals(receiverLink, route.receiverLink)
				&& Objects.equals(retainAuthHeader, route.retainAuthHeader);
	}

	@Override
	public int hashCode() {
		return Objects.hash(selector, allowedPath, allowedActions, receiverLink, retainAuthHeader);
	}

	public enum Action {
		GET, POST, PATCH, PUT, DELETE, OPTIONS
	}
}
