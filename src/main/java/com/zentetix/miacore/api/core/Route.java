/*
 * Holds one API route: charset, base url, path, and optional GET and POST settings objects.
 * Request reads these through the package-private getters.
 */
package com.zentetix.miacore.api.core;

import org.json.JSONObject;

public class Route {

	////
	//// Attributes
	////

	private String encoding;
	private String base;
	private String path;
	private JSONObject get;
	private JSONObject post;

	////
	//// Constructors
	////



	public Route(String encoding, String base, String path, JSONObject get, JSONObject post) {

		this.encoding = encoding;
		this.base = base;
		this.path = path;
		this.get = get;
		this.post = post;

	}

	////
	//// Getters
	////
	
	String retrieveEncoding() {
		return encoding;
	}

	String retrieveBase() {
		return base;
	}

	String retrievePath() {
		return path;
	}

	String retrieveGet() {
		// A null object or a missing "query_builder" key gives "", never null. A Request built
		// from a Route therefore always has a non-null rule.
		return get == null ? "" : !get.has("query_builder") ? "" : get.optString("query_builder", "");
	}

	String retrievePost() {
		return post == null ? "" : !post.has("body_builder") ? "" : post.optString("body_builder", "");
	}

}
