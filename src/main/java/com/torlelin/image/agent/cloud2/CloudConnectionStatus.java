/*
 * Holds one snapshot of a cloud connection: its state, an optional error, the server name, the
 * available projects and the selected project. The shorter constructors chain to the full one and
 * leave the missing values null. disconnected() builds the case where no server is defined.
 * isConnected treats both CONNECTED and NEED_TO_SELECT_PROJECT as connected. getErrorMessage turns
 * the error into user-facing text.
 */
package com.torlelin.image.agent.cloud2;

import com.torlelin.cloudserver.api.CloudServerProjectInfo;

import java.util.Collection;
import java.util.Optional;

public class CloudConnectionStatus {
	private String cloudServerName;
	private Collection<CloudServerProjectInfo> projects;
	private CloudServerProjectInfo selectedProject;
	/**
	 * These defaults never survive, because every constructor chains to the five-argument one,
	 * which assigns both fields.
	 */
	private ConnectionState connectionState = ConnectionState.NEED_TO_CHECK_CONNECTION;
	private ConnectionError error = null;

	public CloudConnectionStatus(ConnectionState connectionState, ConnectionError error,  String cloudServerName,Collection<CloudServerProjectInfo> projects, CloudServerProjectInfo selectedProject) {
		this.connectionState = connectionState;
		this.error = error;
		this.cloudServerName = cloudServerName;
		this.projects = projects;
		this.selectedProject = selectedProject;
	}

	public CloudConnectionStatus(ConnectionState connectionState, ConnectionError error) {
		this(connectionState, error, null);
	}

	public CloudConnectionStatus(ConnectionState connectionState, ConnectionError error, String cloudServerName) {
		this(connectionState, error, cloudServerName, null, null);
	}

	public static CloudConnectionStatus disconnected() {
		return new CloudConnectionStatus(ConnectionState.DISCONNECTED, ConnectionError.CLOUD_SERVER_NOT_DEFINED);
	}

	public CloudServerProjectInfo getSelectedProject() {
		return selectedProject;
	}

	public boolean isConnected() {
		return connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.NEED_TO_SELECT_PROJECT;
	}

	public String getCloudServerName() {
		return cloudServerName;
	}

	public ConnectionState getConnectionState() {
		return connectionState;
	}

	public ConnectionError getError() {
		return error;
	}

	public Collection<CloudServerProjectInfo> getProjects() {
		return projects;
	}

	public String getErrorMessage() {
		// A null error gives an empty string, and so do GENERAL_FAILURE and any constant not
		// listed below.
		if(error == null) {
			return "";
		}
		switch (error) {
			case SECURITY_EXCEPTION:
				return "Error establishing secure connection. Please check that your certificate details are valid.";
			case CLOUD_SERVER_NOT_DEFINED:
				return "Cloud Server is not defined.";
			case ACCOUNT_EXPIRED:
				return "Account is expired. Please change password in Cloud Web Portal.";
			case ACCOUNT_TEMPORARY:
				return "Account is not activated. Please activate account in Cloud Web Portal.";
			case BAD_CREDENTIALS:
				return "Bad Credentials. Please use correct username and password.";
			case ACCOUNT_LOCKED:
				return "Account is locked. Please contact your Cloud Administrator.";
			case NOT_ASSIGNED_TO_PROJECT:
				return "You are not assigned to project. Please contact cloud administrator.";
			case ACCOUNT_NEEDS_ADMIN_PACKAGE:
				return "This Account requires an admin package license. Please contact your Cloud Administrator";
			case GENERAL_FAILURE:
				return "";
			default:
				return "";
		}
	}

	public String getProjectName(String projectId) {
		Collection<CloudServerProjectInfo> projects = getProjects();
		// A null or empty id returns "" before projects is read. Otherwise projects must be
		// non-null, and the two shorter constructors leave it null. For example, with projects p1
		// and p2, the id "p2" gives p2's name, and an unknown id gives "".
		if (projectId == null || projectId.isEmpty()) {
			return "";
		} else {
			// If several projects share the id, findAny may return any one of them.
			Optional<CloudServerProjectInfo> projectInfo = projects.stream().filter(info -> info.getId().equals(projectId)).findAny();
			return projectInfo.isPresent() ? projectInfo.get().getName() : "";
		}
	}
}
