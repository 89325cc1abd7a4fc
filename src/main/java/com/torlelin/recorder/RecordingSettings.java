/*
 * Mutable bean of options for one recording session: dynamic, instrumented, continue and
 * outside-app flags plus URL, application and device. Defaults are dynamic true, the other flags
 * false and the rest null. No setter validates its value.
 */
package com.torlelin.recorder;

public class RecordingSettings {

	private boolean dynamic = true;
	private boolean instrumented = false;
	private String url = null;
	private String application = null;
	private boolean continueRecording = false;
	private boolean outsideApp = false;
	/**
	 * Typed as Object, so any device value can be stored; toString prints it through its own
	 * toString.
	 */
	private Object device = null;
	
	public boolean isDynamic() {
		return dynamic;
	}
	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}
	public boolean isInstrumented() {
		return instrumented;
	}
	public void setInstrumented(boolean instrumented) {
		this.instrumented = instrumented;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getApplication() {
		return application;
	}
	public void setApplication(String application) {
		this.application = application;
	}
	/**
	 * isContinue and setContinueRecording both address the continueRecording field.
	 */
	public boolean isContinue() {
		return continueRecording;
	}
	public void setContinueRecording(boolean isContinue) {
		this.continueRecording = isContinue;
	}
	public Object getDevice() {
		return device;
	}
	public void setDevice(Object device) {
		this.device = device;
	}
	
	/**
	 * Builds seven label-value lines, each ending in a newline; null values print as the word
	 * null.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Dyanamic: ");sb.append(isDynamic());sb.append('\n');
		sb.append("Device: ");sb.append(getDevice());sb.append('\n');
		sb.append("Application: ");sb.append(getApplication());sb.append('\n');
		sb.append("URL: ");sb.append(getUrl());sb.append('\n');
		sb.append("Is Continue: ");sb.append(isContinue());sb.append('\n');
		sb.append("Instrumented: ");sb.append(isInstrumented());sb.append('\n');
		sb.append("Outsid app: ");sb.append(isOutsideApp());sb.append('\n');
		return sb.toString();
	}
	public boolean isOutsideApp() {
		return outsideApp;
	}
	public void setOutsideApp(boolean outsideApp) {
		this.outsideApp = outsideApp;
	}


}
