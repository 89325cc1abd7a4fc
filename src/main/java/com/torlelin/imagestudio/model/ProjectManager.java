/*
 * Eagerly created singleton that holds the current project, scene and selection, and broadcasts
 * changes to them to an ordered list of ProjectListener objects. Setters store the new state first
 * and then call a matching fire method, which walks the listeners in registration order and skips
 * null entries. getCurrentProject creates or reopens a project on first use, using the
 * recent-projects list that is stored in AppConfiguration as one semicolon-joined string;
 * setCurrentProject and closeProject keep that list and the shared state in step. The remaining
 * methods read and write single AppConfiguration keys, falling back to defaults when a value is
 * missing or unreadable, and build help links and product texts from StudioConfig flags.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.application.StudioConfig;
import com.torlelin.image.ComplexObject;
import com.torlelin.image.ImageMatcher;
import com.torlelin.image.deviceactions.analyzer.DeviceElementClassifier;
import com.torlelin.image.matchers.FifthMatcher;
import com.torlelin.image.matchers.FirstMatcher;
import com.torlelin.image.matchers.FourthMatcher;
import com.torlelin.image.matchers.SecondMatcher;
import com.torlelin.image.matchers.SixthMatcher;
import com.torlelin.image.matchers.ThirdMatcher;
import com.torlelin.imagestudio.ErrorLogger;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.settings.ProductSettings;
import com.torlelin.utils.ProgressMonitor2;
import com.torlelin.utils.Resources;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.python.google.common.io.Files;

public class ProjectManager
{
	
    /**
     * Built once when the class loads; the constructor is private, so getInstance is the only way
     * to reach it.
     */
    private static ProjectManager instance = new ProjectManager();
	/**
	 * Notification order is the order in this list, and addListener keeps each listener in it at
	 * most once.
	 */
	private ArrayList<ProjectListener> listeners = new ArrayList<ProjectListener>();
	/**
	 * Null until getCurrentProject or setCurrentProject assigns a project; closeProject resets it
	 * to null.
	 */
	private FileProject currentProject = null;
    private Scene currentScene;
    private ImageProject selection;

	private ProjectManager() {
		// The returned instance is discarded, so the call only makes sure the classifier's shared
		// instance exists once this manager is built.
		DeviceElementClassifier.getInstance();
	}
	
	/**
	 * Compares the name against the six matcher singletons in a fixed order and returns the first
	 * one whose getName is equal; returns null when none matches, and a null name throws
	 * NullPointerException on the first equals call.
	 */
	public static ImageMatcher findByName(String name) {
	    if (name.equals(FirstMatcher.getInstance().getName())) {
	        return FirstMatcher.getInstance();
	    }
        if (name.equals(SecondMatcher.getInstance().getName())) {
            return SecondMatcher.getInstance();
        }
        if (name.equals(ThirdMatcher.getInstance().getName())) {
            return ThirdMatcher.getInstance();
        }
        if (name.equals(FourthMatcher.getInstance().getName())) {
            return FourthMatcher.getInstance();
        }
        if (name.equals(FifthMatcher.getInstance().getName())) {
            return FifthMatcher.getInstance();
        }
        if (name.equals(SixthMatcher.getInstance().getName())) {
            return SixthMatcher.getInstance();
        }
	    return null;
	}

    public void setCloudServerAccess(boolean isBlock) {

        // Stored as the text "true" or "false"; isCloudServerAccessBlocked treats only an exact
        // "true" as blocked, so a missing key means access is allowed.
        AppConfiguration.getInstance().setValue("block.cloud.server.access", Boolean.toString(isBlock));
    }

    public boolean isCloudServerAccessBlocked() {
        return "true".equals(AppConfiguration.getInstance().getValue("block.cloud.server.access"));
    }

    /**
     * Returns null if either argument is null and an empty string for an empty array; for example
     * {"a","b","c"} with ";" gives "a;b;c", with no separator after the last element.
     */
    public static String join(String[] strings, String sep) {
        if (strings == null || sep == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        if (strings.length > 0) {
            sb.append(strings[0]);
            for (int i = 1; i < strings.length; i++) {
                sb.append(sep);
                sb.append(strings[i]);
            }
        }
        return sb.toString();
    }



    /**
     * Does nothing in manual or tmOnly mode; otherwise getCurrentProject may first create or
     * reopen a project, and that result is what the listeners receive.
     */
    public void notifyProjectChanged(ProgressMonitor2 monitor) {
		if (!StudioConfig.manualMode && !StudioConfig.tmOnlyMode) {
			fireProjectChanged(getCurrentProject(), monitor);
		}

	}
	

	
	/**
	 * Enabled unless the stored value is exactly "false", so a missing key counts as enabled.
	 */
	public boolean isLaunchReportEnabled() {
		return ! "false".equals(AppConfiguration.getInstance().getValue("launch.report"));
	}

	public boolean isPostImagesInReportEnabled() {
		// The key stores the negated flag: only an exact "true" disables posting images, and a
		// missing key leaves it enabled.
		return ! "true".equals(AppConfiguration.getInstance().getValue("disable.post.images.in.report"));
	}

	

	public void setLaunchReportEnabled(boolean enabled) {
		AppConfiguration.getInstance().setValue("launch.report", Boolean.toString(enabled));
	}


	
	public boolean isCommunityEnabled() {
	    // Returns false whatever setCommunityEnabled has stored under "community.enable".
	    return false;
	}
	
	public void setCommunityEnabled(boolean enabled) {
		AppConfiguration.getInstance().setValue("community.enable", Boolean.toString(enabled));
	}
	
	
	/**
	 * Each listener's exception is caught and logged, so one failing listener does not keep the
	 * later ones from hearing about the new project; a garbage collection is requested after the
	 * loop.
	 */
	private void fireProjectChanged(Project project, ProgressMonitor2 monitor) {
		for (ProjectListener listener : listeners) {
			if (listener == null) {
				continue;
			}
			
			try {
				listener.onProjectChanged(project, monitor);
			} catch(Exception e) {
				Logger.getLogger(ProjectManager.class).error("Project change error", e);
			}
		}
	    
	    System.gc();
	}
	
	
	
	public static ProjectManager getInstance() {
		return instance;
	}
	
	/**
	 * Each listener is asked in order, and the first one that answers false stops the close with
	 * all state unchanged, even though earlier listeners have already confirmed. A listener that
	 * throws is logged and counts as agreeing. After that, the scene is cleared with a null scene
	 * event, the selection is cleared with an event only outside tmOnly mode, and all three fields
	 * are then set to null directly.
	 */
	public boolean closeProject(boolean doClose) {
		for (ProjectListener listener : listeners) {
			if (listener == null) {
				continue;
			}
			try {
				if (!listener.confirmClose(doClose)) {
					return false;
				}
			} catch(Exception e) {
				ErrorLogger.getInstance().logError(e);
			}
		}
		
		setCurrentScene(null);
		if (!StudioConfig.tmOnlyMode) {
			setSelection(null);
		}
		currentProject = null;
		currentScene = null;
		selection = null;
		
	    System.gc();
		
		
		return true;
	}
	
    public Scene getCurrentScene() {
        return currentScene;
    }
	
	/**
	 * The scene is stored before listeners are told, so a listener that calls getCurrentScene
	 * already sees the new value.
	 */
	public void setCurrentScene(Scene scene) {
	    this.currentScene = scene;
	    fireSceneChanged(scene);
    }
	
	/**
	 * The first listener that throws ends the loop, and the exception is rethrown wrapped in a
	 * RuntimeException, so later listeners get no message; the scene, selection, refresh and
	 * selected-object broadcasts below behave the same way.
	 */
	public void notifyMessage(String message) {
		try {
			for (ProjectListener listener : listeners) {
				if (listener == null) {
					continue;
				}
				listener.onMessage(message);
			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Synchronized on the manager, the same lock that getCurrentProject and setCurrentProject use.
	 */
	private synchronized void fireSceneChanged(Scene scene) {
		try {
			for (ProjectListener listener : listeners) {
				if (listener == null) {
					continue;
				}
				listener.onSceneChanged(scene);
			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private void fireSelectionChanged(ImageProject selection) {
		try {
			for (ProjectListener listener : listeners) {
				if (listener == null) {
					continue;
				}
				listener.onSelectionChanged(selection);
			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public void refresh() {
            fireRefresh();
	}
	
	private void fireRefresh() {
		try {
			for (ProjectListener listener : listeners) {
				if (listener == null) {
					continue;
				}
				listener.onRefresh();
			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Fires onSelectionUpdated, which differs from onSelectionChanged: updateSelection calls it
	 * without replacing the stored selection.
	 */
	private void fireSelectionModified(ImageProject selection) {
		try {
			for (ProjectListener listener : listeners) {
				if (listener == null) {
					continue;
				}
				listener.onSelectionUpdated(selection);
			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private void fireSelectedObjects(ComplexObject[] selectedObjects) {
		try {
			// Logs the first object's name, or "null" when the array is null or empty, and then
			// passes the same array unchanged to every listener.
			System.out.println("Fire current selected object: " + ((selectedObjects != null && selectedObjects.length > 0) ? selectedObjects[0].getName() : "null"));
			
			for (ProjectListener listener : listeners) {
				if (listener == null) {
					continue;
				}
				listener.onSelectedObjects(selectedObjects);
			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Rewrites the properties file without agent port and floating-default entries. The file and
	 * its temporary copy are each looked up in the config directory first and fall back to the
	 * application base directory on their own. Lines are copied to the temporary file and then
	 * moved over the original. Exceptions are caught without any action.
	 */
	public void removeStalePortSettings() {
		File f = new File(ProductSettings.getConfigFile(), "app.properties");
		File tmp = new File(ProductSettings.getConfigFile(), "app.properties.tmp");
		if (!f.exists()) {
			f = new File(ProductSettings.getApplicationBaseDir(), "app.properties");		
		}
		if (!tmp.exists()) {
			tmp = new File(ProductSettings.getApplicationBaseDir(), "app.properties.tmp");		
		}

		if (f.exists()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(f));
				BufferedWriter writer = new BufferedWriter(new FileWriter(tmp));
				
				String line;
				// matches() must cover the whole line, so "agent.port=8889", "agent.3.port=9000"
				// and "floating.defaults.1=x" are dropped, while a line with leading spaces or any
				// other key is kept.
				String patt = "(agent\\.(\\d)*(\\.)*port=(.)*)|(floating\\.defaults\\.(\\d)*=(.)*)";
				while ((line = reader.readLine()) != null) {
					if (line.matches(patt)) {
						continue;
					}
					writer.write(line + LicenseManager3.lineSeparator);
				}
				
				writer.close();
				reader.close();
				
				Files.move(tmp, f);
				
			} catch(Exception e) {
				
			}
		}
		
	}

	/**
	 * The first call in tmOnly or manual mode creates a fixed directory under the user's workspace
	 * folder and a project in it. In normal mode it reopens the first recent path if that
	 * directory exists and restores the name, description and platform from its properties. If
	 * there is no usable recent path, it creates project1, puts it at the front of the recent list
	 * and calls createNewProject. In an empty workspace that call finds project2, because project1
	 * now exists, and replaces project1 unless a listener vetoes the close.
	 */
	public synchronized Project getCurrentProject() {

		if (StudioConfig.tmOnlyMode) {
			if (currentProject == null) {
				File f = new File(System.getProperty("user.home") + File.separator + "workspace" + File.separator + "appium-project");
				f.mkdirs();
				currentProject = new FileProject(null, f, -1);
			}
			
			return currentProject;
		}
			
		
		
		if (StudioConfig.manualMode) {
			if (currentProject == null) {
				File f = new File(System.getProperty("user.home") + File.separator + "workspace" + File.separator + "m_project");
				f.mkdirs();
				currentProject = new FileProject(null, f, -1);
			}
			
			return currentProject;
		}

        if (this.currentProject == null) {
        	Vector<String> projects = getRecentProjects();
        	String locationName = null;
        	
        	if (projects.size() > 0) {
        		locationName = projects.elementAt(0);
        	}
        	
        	// An empty stored list splits into one empty string, and new File("").exists() is
        	// false, so that case also takes the new-project branch.
        	if (locationName != null && new File(locationName).exists()) {
        		this.currentProject = new FileProject(null, new File(locationName),-1);
        		currentProject.setApplicationName(this.currentProject.getProperty("app.name"));
        		
        		currentProject.setDescription(this.currentProject.getProperty("description"));
        		this.currentProject.getVersion();
                String platform = this.currentProject.getProperty("platform");
                // valueOf throws for an unknown platform name rather than returning null, so an
                // unknown name is caught and the platform is left unset.
                try {
                if (platform != null && com.torlelin.image.DeviceType.valueOf(platform) != null) {
                	this.currentProject.setPlatform(com.torlelin.image.DeviceType.valueOf(platform));
                }
                } catch(IllegalArgumentException e) {}
        	} else {
        		File projectDirectory = new File(System.getProperty("user.home") + File.separator + "workspace" + File.separator + "project1");
				projectDirectory.mkdirs();
				
        		projects.add(0, projectDirectory.getAbsolutePath());
        		setRecentProjects(projects);
        		this.currentProject = new FileProject(null, projectDirectory, 2);
        		
        		createNewProject();
        	}
    		
        }
        
        return this.currentProject;
    }
    
    
    
	
	/**
	 * Moves the project's directory to the front of the recent list, removing any earlier copy,
	 * and keeps at most six entries. For example, [A,B,C,D,E,F] plus G gives [G,A,B,C,D,E], and
	 * selecting C gives [C,A,B,D,E,F]. A project without a directory leaves the list order
	 * unchanged. Listeners are not notified here; a null argument throws NullPointerException.
	 */
	public synchronized void setCurrentProject(FileProject currentProject) {
		this.currentProject = currentProject;
		
		Vector<String> recentProjects = getRecentProjects();
		if (currentProject.getDirectory() != null) {
			recentProjects.remove(currentProject.getDirectory().getAbsolutePath());
			recentProjects.add(0, currentProject.getDirectory().getAbsolutePath());
			int maxRecentProjects = 6;
			if (recentProjects.size() > maxRecentProjects) {
				recentProjects.setSize(maxRecentProjects);
			}
			
		}
		setRecentProjects(recentProjects);
		
		if (currentProject.getApplicationName() != null) {
			currentProject.setProperty("app.name", currentProject.getApplicationName());
		}
	}

	


	/**
	 * Returns true unless "false" is already stored, and always writes "false", so a second call
	 * returns false.
	 */
	public boolean consumeFirstLaunch() {
		boolean nextLaunch = ! "false".equals(AppConfiguration.getInstance().getValue("first.launch"));
		AppConfiguration.getInstance().setValue("first.launch", "false");
		return nextLaunch;
	}
	
	/**
	 * Loads the properties, drops every key that starts with "alias." and writes the rest to
	 * app.properties in the config directory. The keys are collected first and removed afterwards,
	 * because removing from a Hashtable while iterating its key set throws
	 * ConcurrentModificationException.
	 */
	public void saveWithoutAliases() {
		File f = new File(ProductSettings.getConfigFile(), "app.properties");
		Properties props = AppConfiguration.getInstance().loadProperties(false);
		ArrayList<String> toRemove = new ArrayList<String>();
		for (Object key : props.keySet()) {
			if (key.toString().startsWith("alias.")) {
				toRemove.add(key.toString());
			}
		}
		for (String key : toRemove) {
			props.remove(key);
		}
		FileWriter writer = null;
		try {
			writer = new FileWriter(f);
			props.store(writer, null);
		} catch(IOException e) {
			ErrorLogger.getInstance().logError(e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch(IOException e) {}
			}
		}
	}
	
    public String getHeadlessDevice() {
        return AppConfiguration.getInstance().getValue("headless.device");
    }
	

	/**
	 * Falls back to 8889 when the key is missing or not an integer; getJsonwpAgentPort does the
	 * same with 4723.
	 */
	public int getAgentPort() {
		String portValue = AppConfiguration.getInstance().getValue("agent.port");
		int ret = 8889;
		if (portValue != null) {
			try {
				ret = Integer.parseInt(portValue);
			} catch(Exception e) {}
		}
		return ret;
	}

    public void setJsonwpAgentPort(int port) {
        AppConfiguration.getInstance().setValue("jsonwp.agent.port", Integer.toString(port));
    }

    public int getJsonwpAgentPort() {
        String portValue = AppConfiguration.getInstance().getValue("jsonwp.agent.port");
        int ret = 4723;
        if (portValue != null) {
            try {
                ret = Integer.parseInt(portValue);
            } catch(Exception e) {}
        }
        return ret;
    }

	public void setAgentPort(int port) {
		AppConfiguration.getInstance().setValue("agent.port", Integer.toString(port));
	}


	/**
	 * Removing first stops duplicates, and re-adding a registered listener moves it to the end of
	 * the notification order.
	 */
	public void addListener(ProjectListener listener) {
		this.listeners.remove(listener);
		this.listeners.add(listener);
	}
    
    /**
     * Returns the first projectN path under the workspace folder, counting from 1, that does not
     * exist yet, without creating it; with project1 and project2 present the result is project3.
     */
    public File findNewProjectDirectory() {
		for (int index = 1; true; index++) {
			File result = new File(System.getProperty("user.home") + File.separator + "workspace" + File.separator + "project" + index);
			if (!result.exists()) {
				return result;
			}
		}
	}

    public ImageProject getSelection() {
        return selection;
    }

    /**
     * The stored selection is replaced before onSelectionChanged fires; selectObjects and
     * updateSelection below only broadcast and store nothing.
     */
    public void setSelection(ImageProject selection) {
		this.selection = selection;
		this.fireSelectionChanged(selection);
	}
	
	public void selectObjects(ComplexObject... selectedObjects) {
		fireSelectedObjects(selectedObjects);
	}

	public void updateSelection(ImageProject selection) {
		this.fireSelectionModified(selection);
	}
	
	/**
	 * Returns a new Vector on each call, so callers may change it before handing it to
	 * setRecentProjects. A missing key gives an empty list, but an empty stored string gives one
	 * empty entry.
	 */
	public Vector<String> getRecentProjects() {
		String result = AppConfiguration.getInstance().getValue("last.projects.location");
		Vector<String> ret = new Vector<String>();
		if (result != null) {
			ret.addAll(Arrays.asList(result.split(";")));
		}
		return ret;
	}
	
	public void setRecentProjects(Vector<String> value) {
		// Joined with ";" so that getRecentProjects can split it back into the same paths.
		String val = join(value.toArray(new String[value.size()]), ";");
		AppConfiguration.getInstance().setValue("last.projects.location", val);
	}
	
	/**
	 * A directory counts as a project only if it contains a ".project" file.
	 */
	public boolean isProjectDirectory(File dir) {
		return new File(dir, ".project").exists();
	}
	
	/**
	 * When StudioConfig.silk is set, urlSuffix is ignored and the product version is placed in the
	 * link with its dots removed, for example "12.1" becomes "121".
	 */
	public String getHelpUrl(String urlSuffix) {
		if (StudioConfig.silk) {
			String ver = LicenseManager3.getInstance().getProductVersion().replaceAll("\\.", "");
			return "http://support.partner.example/Documentation/books/ASQ/SilkMobile/" + ver + "/help/help.htm";
		}

		return "https://product.example/" + urlSuffix;

	}
	
	public String getOfflineActivationInstructions() {
		if (StudioConfig.silk) {
			return Resources.getString("offlineActivationInstructions.Silk");
		}
		
		return Resources.getString("offlineActivationInstructions.Experitest");
		
	}
	
	/**
	 * The flags are checked in a fixed order, and the first match wins: legacyMode, then
	 * tmOnlyMode (with ready choosing between two names), silk, manualMode, loadTesting and
	 * automationMode, then a default.
	 */
	public String getProductName() {
		if (StudioConfig.legacyMode) {
			return "Grid Node";
		}
		if (StudioConfig.tmOnlyMode && StudioConfig.ready) {
			return "Appium Studio";
		} else if (StudioConfig.tmOnlyMode && !StudioConfig.ready) {
		    return "Enterprise Appium";
		}
		
		if (StudioConfig.silk) {
			return "Silk Mobile";
		}
		
		if (StudioConfig.manualMode) {
			return "SeeTest Manual";
		}
		
		if (StudioConfig.loadTesting) {
			return "SeeTest Load";
		}
		
		if (StudioConfig.automationMode) {
			return "Mobile Add-on for UFT";
		}
		
		return "SeeTest Automation";
	}
	
	/**
	 * Builds the scheme, host path, version and "/" and then the form-encoded link, so "Getting
	 * Started" becomes "Getting+Started". The silk branch ignores both arguments and uses the
	 * license version without dots.
	 */
	public String buildOnlineHelpUrl(String link, String version) {
        String url = "https://";
	    if (StudioConfig.silk) {
	        return "http://support.partner.example/Documentation/books/ASQ/SilkMobile/" + LicenseManager3.getInstance().getVersion().replace(".", "") + "/help/Report_Of_Executed_Script.htm:";
	    }
        
        url += "docs.product.example/display/public/";
        
        url += version + "/";
        try {
            url += URLEncoder.encode(link, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        return url;
    }
	
	/**
	 * Failures to build or open the link are logged, not thrown, so callers never see an
	 * exception.
	 */
	public void openOnlineHelp(String link, String version) {
		try {
			String url = buildOnlineHelpUrl(link, version);
			com.torlelin.imagestudio.command.BrowserLauncher.openURL(url);
		} catch(Exception e) {
			Logger.getLogger(ProjectManager.class).error("Failed to open online help link", e);
		}
	}
	
	
	public void openOfflineHelp(String token) {
		try {
		    com.torlelin.imagestudio.command.BrowserLauncher.openURL(AppConfiguration.getInstance().getOfflineHelpUrl(token));
		} catch(IOException e) {
			Logger.getLogger(ProjectManager.class).error("Failed to open offline help link - file not found", e);
		} catch(Exception e) {
			Logger.getLogger(ProjectManager.class).error("Failed to open offline help link", e);
		}
	}
	
	/**
	 * Both branches open offline help; only the token passed differs, offlineToken in manual mode
	 * and link otherwise.
	 */
	public void openHelp(String link, String offlineToken) {
		if (StudioConfig.manualMode) {
			openOfflineHelp(offlineToken);
		} else {
			openOfflineHelp(link);
		}
	}
	
    /**
     * The new project is saved to disk before the current one is closed, so if a listener vetoes
     * the close, the new directory stays on disk while the current project is kept. No
     * project-changed notification is sent here.
     */
    public void createNewProject() {
        File newProjectDirectory = new File(ProjectManager.getInstance().findNewProjectDirectory().getAbsolutePath());
        System.out.println("Project directory: " + newProjectDirectory.getAbsolutePath());
        if (!newProjectDirectory.exists()) {
            newProjectDirectory.mkdirs();
        }
        
        FileProject newProject;
    	newProject = new FileProject(null, newProjectDirectory, 2);

    	newProject.saveProject();

        if (!ProjectManager.getInstance().closeProject(false)) {
            return;
        }
        
        ProjectManager.getInstance().setCurrentProject(newProject);
    }
    
    /**
     * Outside silk mode, the reseller name becomes the mailbox part of the returned address.
     */
    public static String getSupportEmailFor(String reseller) {
        if (StudioConfig.silk) {
            return "support@partner.example";
        }

        return reseller + "@product.example";
    }
    
    public static String getDefaultSupportEmail() {
        if (StudioConfig.silk) {
            return "support@partner.example";
        }

        return "support@product.example";
    }
}
