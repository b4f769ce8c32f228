/*
 * Holds one page of query results in public fields: a list of links, a map of documents keyed by
 * string, counts, and optional links to the previous and next pages. equals and hashCode both use
 * all six fields, so two results with the same content compare equal whatever instances hold them.
 */
package com.pelvanix.databus.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * When Jackson writes this, null page links are left out. links and documents start empty, so they
 * are written unless a caller sets them to null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class QueryResult<T> {
	public List<String> links = new ArrayList<>();
	public Map<String, T> documents = new HashMap<>();
	public long count;
	public String prevPageLink;
	public String nextPageLink;
	public long totalCount;

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		QueryResult<?> that = (QueryResult<?>) o;
		return count == that.count && totalCount == that.totalCount && Objects.equals(links, that.links)
				&& Objects.equals(documents, that.documents) && Objects.equals(prevPageLink, that.prevPageLink)
				&& Objects.equals(nextPageLink, that.nextPageLink);
	}

	@Override
	public int hashCode() {
		return Objects.hash(links, documents, count, prevPageLink, nextPageLink, totalCount);
	}
}
