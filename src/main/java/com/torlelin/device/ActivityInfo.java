/*
 * Mutable holder for an activity's package name, version, activity name and skeleton string. Every
 * field starts null, and every setter returns this so that settings can be chained in one
 * expression.
 */
package com.torlelin.device;

public class ActivityInfo {
	private String packageName = null;
	private String version = null;
	private String activityName = null;
	private String skeleton = null;
	
	public String getPackageName() {
		return packageName;
	}
	public ActivityInfo setPackageName(String packageName) {
		this.packageName = packageName;
		return this;
	}
	public String getVersion() {
		return version;
	}
	public ActivityInfo setVersion(String version) {
		this.version = version;
		return this;
	}
	public String getActivityName() {
		return activityName;
	}
	public ActivityInfo setActivityName(String activityName) {
		this.activityName = activityName;
		return this;
	}
	public String getSkeleton() {
		return skeleton;
	}
	public ActivityInfo setSkeleton(String skeleton) {
		this.skeleton = skeleton;
		return this;
	}
	
}
