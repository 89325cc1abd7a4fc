package com.torlelin.image.agent.report;

/**
 * Credentials and project of the reporting (manager) server.
 */
public class ReporterData {
    /**
     * All fields start null and setters accept any value unchecked.
     */
    private String username;
    private String password;
    private String projectName;

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getProjectName() { return projectName; }
    public void setProjectName(String projectName) { this.projectName = projectName; }
}
