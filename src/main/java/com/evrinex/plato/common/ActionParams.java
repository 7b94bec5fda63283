package com.evrinex.plato.common;

import com.evrinex.framework.action.ActionParameters;

/**
 * Parameters of the actions run after content is moved to a view: the job, the user, the feed,
 * the target path and whether existing content there was replaced.
 */
public class ActionParams implements ActionParameters {

	private String jobId;
	private String user;
	private String feedId;
	private String path;
	private boolean clean;

	/**
	 * Empty parameters, for subclasses that carry their own values.
	 */
	public ActionParams() {
	}

	public ActionParams(String jobId, String user, String feedId, String path, boolean clean) {
		this.jobId = jobId;
		this.user = user;
		this.feedId = feedId;
		this.path = path;
		this.clean = clean;
	}

	public String getJobId() {
		return jobId;
	}

	public String getUser() {
		return user;
	}

	public String getFeedId() {
		return feedId;
	}

	public String getPath() {
		return path;
	}

	public boolean isClean() {
		return clean;
	}

	@Override
	public String toString() {
		return "jobId=" + jobId + ", user=" + user + ", feedId=" + feedId + ", path=" + path
				+ ", clean=" + clean;
	}
}
