/*
 * Extracts a loader executable and agent files from the classpath into the directory given by
 * ProductSettings, then runs the executable as a child process to load or erase files on a device.
 * One shared instance is used, and each public operation calls init first so the executable exists
 * before any command runs. Commands are tried up to three times, 400 ms apart, and count as done
 * only when the process output contains "Done". Output is captured by reading the merged stdout
 * and stderr until the process closes it.
 */
package com.torlelin.image.agent.blackberry;

import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.logging.Log4jConfigurator;
import com.torlelin.settings.ProductSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class BlackberryAgentDeployer {
	private static Logger _log = Logger.getLogger(BlackberryAgentDeployer.class);
	private static BlackberryAgentDeployer instance = new BlackberryAgentDeployer();
	
	public static BlackberryAgentDeployer getInstance() {
		return instance;
	}

	/**
	 * Set to true even when extraction fails, so later calls do not try the copy again.
	 */
	private boolean initialized = false;
	/**
	 * Resolved once when the singleton is built, from the ProductSettings path at that moment;
	 * locateExecutable recomputes the same path for each command's working directory.
	 */
	File executableFile = locateExecutable();
	
	private BlackberryAgentDeployer() {
	}
	
	public void init() {
		if (initialized) 
			return;
		try {
		  FileUtils.saveInputStreamToFile(BlackberryAgentDeployer.class.getClassLoader().
						getResourceAsStream("com/torlelin/image/agent/bb/JavaLoader.exe"),executableFile);
		} catch (IOException e1) {
			_log.error("Got an exception.", e1);
		}

		initialized = true;
	}
	
	/**
	 * Runs init, then rejects versions below 5, then extracts the agent resources. Extraction
	 * errors are only logged, so the load step still runs with whatever files are present.
	 */
	public void deploy(String deviceId,int version,String password) {
		init();
		String appName = "BlackberryRemoteClient";
		if (version < 5) {
			throw new RuntimeException("Versions lower than 5.x are not supported");
		}

		File tempIningFile = new File(ProductSettings.getConfigFile().getAbsolutePath(), appName + "");
		File cods = new File(ProductSettings.getConfigFile().getAbsolutePath(), appName + "");
		File jadFile = new File(ProductSettings.getConfigFile().getAbsolutePath(), appName + ".jar");
	
		try {
			FileUtils.saveInputStreamToFile(BlackberryAgentDeployer.class.getClassLoader().
					getResourceAsStream("com/torlelin/image/agent/bb/" + appName+""), tempIningFile);
			FileUtils.saveInputStreamToFile(BlackberryAgentDeployer.class.getClassLoader().
					getResourceAsStream("com/torlelin/image/agent/bb/" + appName+""),cods);
			FileUtils.saveInputStreamToFile(BlackberryAgentDeployer.class.getClassLoader().
					getResourceAsStream("com/torlelin/image/agent/bb/" + appName+".jar"),jadFile);
		} catch (IOException e1) {
			_log.error("Got an exception.", e1);
		}

		// With a non-empty password the arguments are executable, device id, password, "load",
		// path; with a null or empty password it is left out. Three failed attempts end in a
		// RuntimeException.
		String output = null;
		for (int i = 0 ; i < 3 ; i++) {
			if (password != null  &&  !password.isEmpty()) {
				output = runCommand(locateExecutable().getParentFile(), executableFile.getAbsolutePath(),"" + deviceId, "" + password,  "load" , cods.getAbsolutePath());	
			} else {
				output = runCommand(locateExecutable().getParentFile(), executableFile.getAbsolutePath(),"" + deviceId,  "load" , cods.getAbsolutePath());	
			}
			Log4jConfigurator.getLogger(this).info(output);
			if (output.contains("Done")) {
				return;
			}
			sleep(400);
		}
		throw new RuntimeException("Failed to deploy the Blackberry agent");
	}
	
	/**
	 * Loads an existing local file with the same three-attempt loop as deploy; a missing path
	 * throws before any command runs.
	 */
	public void loadFile(String deviceId,String password,String path) {
		init();
		File file = new File(path);
		if (!file.exists()) {
			throw new RuntimeException("File not found: " + path);
		}
		String output = null;
		for (int i = 0 ; i < 3 ; i++) {
			if (password != null  &&  !password.isEmpty()) {
				output = runCommand(locateExecutable().getParentFile(), executableFile.getAbsolutePath(),"" + deviceId, "" + password,  "load" , file.getAbsolutePath());	
			} else {
				output = runCommand(locateExecutable().getParentFile(), executableFile.getAbsolutePath(),"" + deviceId,  "load" , file.getAbsolutePath());	
			}
			Log4jConfigurator.getLogger(this).info(output);
			if (output.contains("Done")) {
				return;
			}
			sleep(400);
		}
		throw new RuntimeException("Failed to load " + path + " to the Blackberry device");
	}
	

	
	/**
	 * Same loop with the "erase" command and an empty argument before path; after three failures
	 * it returns false instead of throwing.
	 */
	public boolean erase(String deviceId,String password,String path) {
		init();
		String output = null;
		for (int i = 0 ; i < 3 ; i++) {

			if (password != null  &&  !password.isEmpty()) {
				output = runCommand(locateExecutable().getParentFile(), executableFile.getAbsolutePath(),"" + deviceId, "" + password,  "erase" , "", path);	
			} else {
				output = runCommand(locateExecutable().getParentFile(), executableFile.getAbsolutePath(),"" + deviceId,  "erase" , "", path);	
			}
			Log4jConfigurator.getLogger(this).info(output);
			if (output.contains("Done")) {
				return true;
			}
			sleep(400);
		}
		return false;
	}
	
	/**
	 * Reads the whole stream as text in the platform default charset, 2048 chars at a time, until
	 * end of stream. A read error is logged and the text read so far is returned; the reader is
	 * closed in every case.
	 */
	public static String readStream(InputStream is) {
	  BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	  StringBuffer sb = new StringBuffer();
	  char[] b = new char[2048];
	  int read;
	  try {
	    while ((read = reader.read(b)) != -1) {
	      sb.append(b, 0, read);
	    }
	  } catch (IOException e) {
			_log.error("Got an exception.", e);
	  } finally {
	    try {
	      reader.close();
	    } catch (IOException e) {
	      // ignore
	    }
	  }

	  return sb.toString();
	}

	public File locateExecutable() {
		return new File(ProductSettings.getConfigFile().getAbsolutePath(), "JavaLoader.exe");
	}
	
	@SneakyThrows
	public String runCommand(File dir,String ... cmd) {
	  StringBuffer sb = new StringBuffer();
	  for (int i = 0; i < cmd.length ; i++) {
		  sb.append(" ");
		  sb.append(cmd[i]);
	  }
		ProcessBuilder pb = new ProcessBuilder();
		
		// Merges stderr into stdout so one stream holds every message searched for "Done".
		pb.redirectErrorStream(true);
		pb.directory(dir);
		pb.command(cmd);
	  Process process = pb.start();
	  String res = readStream(process.getInputStream());
	  process.destroy();
	  return res;
	}
	
	/**
	 * Interruptions are swallowed, so the retry loop carries on.
	 */
	private void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e1) {
			// ignore
		}
	}
}
