/*
 * Keeps the zones of the current project in a list, with lookups by name and by file. It loads
 * them from the XML files in the project directory and mirrors them into a ZoneView, which also
 * holds the selection. Element changes are queued as save or delete requests and run only in
 * applyPendingChanges, which saveAll calls before writing each changed zone. Project events
 * trigger reload, and confirmClose or confirmExit save changed zones before state is reset.
 * setView must be called before anything that uses the view; create does this with a NullZoneView.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.application.StudioConfig;
import com.torlelin.image.ComplexObject;
import com.torlelin.image.DomainRegistry;
import com.torlelin.image.Domain;
import com.torlelin.image.DomainWriter;
import com.torlelin.image.ElementRecord;
import com.torlelin.image.ImageItem;
import com.torlelin.image.ObjectSource;
import com.torlelin.imagestudio.command.Command2;
import com.torlelin.imagestudio.command.DomainEvents;
import com.torlelin.imagestudio.command.StudioModule;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.logging.Log4jConfigurator;
import com.torlelin.utils.ProgressMonitor2;
import com.torlelin.utils.Reporter;
import com.torlelin.utils.Resources;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ZoneManager implements DomainRegistry, StudioModule, ProjectListener {

    public static ArrayList<ObjectSource> images = new ArrayList<ObjectSource>();
    /**
     * Lazily created shared instance, built with notifyOnSelect set to true; managers returned by
     * create are separate from it.
     */
    private static ZoneManager instance = null;
    private ArrayList<Domain> zones = new ArrayList<Domain>();
    /**
     * Filled by loadZones for every loaded zone file and handed to Domain.loadDomain together with
     * the zones loaded so far.
     */
    private HashMap<File, Domain> zonesByFile = new HashMap<File, Domain>();
    private HashMap<String, Domain> zonesByName = new HashMap<String, Domain>();
    /**
     * Queued save and delete requests for elements; nothing touches disk until applyPendingChanges
     * runs them and clears the set.
     */
    private HashSet<ImageActionRequest> pendingChanges = new HashSet<ImageActionRequest>();
    /**
     * When false, setSelectedItem does not forward selections to ProjectManager.
     */
    private boolean notifyOnSelect = true;
    private ZoneView view = null;
    private Domain defaultZone = null;

    public void setView(ZoneView view) {
        this.view = view;
    }

    /**
     * Delegates to the view, so this throws while the NullZoneView installed by create is in
     * place.
     */
    public int getSize() {
        return view.getSize();
    }

    private ZoneManager(boolean notifyOnSelect) {
        this.notifyOnSelect = notifyOnSelect;
    }

    public static ZoneManager getInstance() {
        if (instance == null)
            instance = new ZoneManager(true);
        return instance;
    }

    /**
     * Builds an independent manager with a NullZoneView and loads zones from the given project
     * without progress reporting.
     */
    public static ZoneManager create(Project project, boolean notifyOnSelect) {
        ZoneManager res = new ZoneManager(notifyOnSelect);
        res.setView(new NullZoneView());
        res.loadZones(null, project);
        return res;
    }

    public Domain getSelectedZone() {
        return (Domain) view.getSelectedItem();
    }

    /**
     * Removes the image from the selected zone's layers and marks that zone changed, so that
     * saveAll will write it.
     */
    public void removeImage(ObjectSource img) {
        getSelectedZone().getLayers().remove(img);
        getSelectedZone().setChanged(true);
        ProjectManager.getInstance().updateSelection(getSelectedZone());
    }

    public void setSelectedItem(Object obj) {
        // Only zones are forwarded, and only when this manager was built to notify; the view's own
        // selection is not changed here.
        if (obj != null && obj instanceof Domain && notifyOnSelect)
            ProjectManager.getInstance().setSelection((Domain) obj);
    }


    /**
     * Drops the first pending request whose image equals the currently selected object, so the
     * replaced object is neither saved nor deleted. It then puts the new object in its place and
     * queues it for save.
     */
    public void replaceCurrentImage(ComplexObject newImage) {
        ComplexObject old = ObjectsTableModel.getInstance()
                .getSelectedObject();
        ImageActionRequest toRemove = null;
        for (ImageActionRequest curr : pendingChanges) {
            if (old.equals(curr.image)) {
                toRemove = curr;
                break;
            }
        }
        if (toRemove != null)
            pendingChanges.remove(toRemove);
        ObjectsTableModel.getInstance().replaceSelectedObject(newImage);
        markForSave(newImage);
        getSelectedZone().setChanged(true);
        ProjectManager.getInstance().updateSelection(getSelectedZone());
        DomainEvents.getInstance().fireTableDataChanged();
    }


    public String getNextDefaultName() {
        return generateUniqueName(getSelectedZone().getName());
    }

    /**
     * Builds candidate names from the localized default element name plus a counter starting at 0,
     * and returns the first one no element of the named zone uses. The scan restarts after each
     * hit, so when the names ending in 0 and 1 are taken it returns the one ending in 2. The
     * prefix must name a loaded zone.
     */
    public String generateUniqueName(String prefix) {
        ArrayList<ComplexObject> images = findByName(prefix).getTags();
        int index = 0;
        while (true) {
            String name = Resources.getString("defaultElement.ObjectName")
                    + String.valueOf(index);
            boolean exists = false;
            for (ComplexObject img : images) {
                if (name.equals(img.getName())) {
                    index++;
                    exists = true;
                    break;
                }
            }
            if (!exists)
                return name;
        }
    }


    public void addToZone(String zone, ElementRecord image) {
        Domain z = findByName(zone);
        addElement(z, image);
    }

    public void addToSelectedZone(ComplexObject img) {
        addElement(getSelectedZone(), img);
    }

    /**
     * Searches every zone's elements in turn by equals and returns the first zone holding the
     * image, or null when none does.
     */
    public Domain findZoneOf(ComplexObject img) {
        for (Domain zone : zones) {
            for (ComplexObject i : zone.getTags()) {
                if (img.equals(i))
                    return zone;
            }
        }
        return null;
    }

    public void addElement(ImageProject project,
                           ComplexObject img) {
        // Blank or whitespace-only names get a default name, generated from the selected zone's
        // elements rather than the target project's.
        if (img.getName() == null || img.getName().trim().equals("")) {
            img.setName(getNextDefaultName(), true, false);
        }
        // Queued for save so the element's own files are written at the next applyPendingChanges,
        // while the zone itself is written by saveAll because it is marked changed.
        markForSave(img);
        checkDefaultName(img);
        project.getLayers().add(img);
        project.setChanged(true);
        ProjectManager.getInstance().updateSelection(project);
    }

    public void checkDefaultName(ComplexObject img) {
        try {
            if (img.getName() == null
                    || !img.getName().startsWith(Resources.getString("defaultElementName")))
                return;
        } catch (Exception e) {
            return;
        }
    }

    public String convertImage(BufferedImage img) {
        return null;
    }

    /**
     * HashSet iteration order is unspecified, so requests for different elements run in no fixed
     * order; each request acts on every element of its image.
     */
    public void applyPendingChanges() {
        for (ImageActionRequest action : pendingChanges) {
            if (action.action == SaveDeleteAction.Delete) {
                for (ImageItem img : action.image.getElements()) {
                    img.delete();
                }
            } else {
                for (ImageItem img : action.image.getElements()) {
                    img.save();
                }
            }
        }
        pendingChanges.clear();
    }

    /**
     * Appends the zone to the list and the name map, shows it in the view and makes it the
     * selection.
     */
    public void addZone(Domain newZone) {
        zones.add(newZone);
        zonesByName.put(newZone.getName(), newZone);
        view.addZone(newZone);
        setSelectedItem(newZone);
    }

    public void removeSelectedZone() {
        Domain zone = (Domain) view.getSelectedItem();
        // The name lookup is removed first, then the list entry and the view's selected item, and
        // the default zone, possibly null, becomes the selection.
        zonesByName.remove(zone.getName());
        zones.remove(zone);
        view.removeElement(view.getSelectedItem());
        ProjectManager.getInstance().setSelection(defaultZone);
    }

    @Override
    public String[] getNames() {
        String[] result = new String[zones.size()];
        for (int i = 0; i < zones.size(); i++)
            result[i] = zones.get(i).getName();
        return result;
    }

    /**
     * With a full license and no load testing, the list is "-- Repository --" (unless in manual
     * mode), every zone in order, Dynamic, Native, Web when the command allows it, then Text. For
     * zones A and B, web enabled and method getText, [Repository, A, B, Dynamic, Native, Web,
     * Text] is cut to [Native, Web, Text]. Without a full license only the zone names are
     * returned.
     */
    public List<String> getZoneNamesWithText(Command2 c) {
        List<String> zoneNames = new ArrayList<String>();
        if (!LicenseManager3.getCurrentLicense().isFullLicense()) {
            for (Domain zone : zones) {
                zoneNames.add(zone.getName());
            }
        } else {
            if (StudioConfig.loadTesting) {
                zoneNames.add(Resources.getString("zoneName.Native"));
            } else {

                if (!StudioConfig.manualMode) {
                    zoneNames.add("-- Repository --");
                }
                for (int i = 1; i <= zones.size(); i++) {
                    zoneNames.add(zones.get(i - 1).getName());
                }
                zoneNames.add(Resources.getString("zoneName.Dynamic"));
                zoneNames.add(Resources.getString("zoneName.Native"));

                if (c.isWebEnabled()) {
                    zoneNames.add(Resources.getString("zoneName.Web"));
                }
                zoneNames.add(Resources.getString("zoneName.Text"));
                if (c.getMethod().equals("getText")) {
                    zoneNames = truncateBefore(zoneNames,
                            Resources.getString("zoneName.Native"));
                }
            }
        }

        return zoneNames;
    }

    /**
     * Builds the same list as getZoneNamesWithText but without the Text entry, so a getText
     * command gets Native and, if enabled, Web.
     */
    public List<String> getZoneNamesWithoutText(Command2 c) {
        List<String> zoneNames = new ArrayList<String>();
        if (!LicenseManager3.getCurrentLicense().isFullLicense()) {
            for (Domain zone : zones) {
                zoneNames.add(zone.getName());
            }
        } else {
            if (StudioConfig.loadTesting) {
                zoneNames.add(Resources.getString("zoneName.Native"));
            } else {
                if (!StudioConfig.manualMode) {
                    zoneNames.add("-- Repository --");
                }
                for (int i = 1; i <= zones.size(); i++) {
                    zoneNames.add(zones.get(i - 1).getName());
                }

                zoneNames.add(Resources.getString("zoneName.Dynamic"));
                zoneNames.add(Resources.getString("zoneName.Native"));
                if (c.isWebEnabled()) {
                    zoneNames.add(Resources.getString("zoneName.Web"));
                }
                if (c.getMethod().equals("getText")) {
                    zoneNames = truncateBefore(zoneNames,
                            Resources.getString("zoneName.Native"));
                }
            }
        }

        return zoneNames;
    }

    @Override
    public Domain findByName(String name) {
        return (zonesByName.get(name));
    }

    /**
     * Removes leading elements in place until one equals el, and returns the same list; if el is
     * absent the list ends up empty.
     */
    private static <T> List<T> truncateBefore(List<T> elements, T el) {
        while (!elements.isEmpty()) {
            T first = elements.get(0);
            if (first.equals(el)) {
                break;
            }
            elements.remove(0);
        }
        return elements;
    }

    private void loadZones(ProgressMonitor2 monitor, Project project) {
        // listFiles returns null when the directory is missing or unreadable; an empty array keeps
        // the loop and the progress range valid.
        File[] files = project.getDirectory().listFiles(new ProjectFileFilter(this));
        if (files == null) {
            Log4jConfigurator
                    .getLogger(this)
                    .warn("It looks like the project directory doesn't exist.");
            files = new File[]{};
        }
        if (monitor != null) {
            monitor.setRange(0, files.length);
        }
        int i = 0;
        for (File f : files) {
            if (monitor != null) {
                monitor.setProgress(i);
            }
            // Files that are not zone files are skipped but still advance the progress counter; a
            // zone file that fails to load is skipped without advancing it.
            if (Domain.isDomainFile(f)) {
                Domain res = Domain
                        .loadDomain(f, null, zonesByFile);
                if (res == null) {
                    continue;
                }
                zones.add(res);
                view.addZone(res);

                // The first zone with the localized default name becomes the default. The override
                // below checks ProjectManager's current project, not the project parameter, and
                // wins regardless of file order.
                if (Resources.getString("zoneName.Default")
                        .equals(res.getName()) && defaultZone == null) {
                    defaultZone = res;
                }

                // the zone last used in the current project takes precedence
                if (res != null && ProjectManager.getInstance().getCurrentProject().getLastZone() != null
                        && ProjectManager.getInstance().getCurrentProject().getLastZone().equals(res.getName())) {
                    defaultZone = res;
                }

                zonesByName.put(res.getName(), res);
                zonesByFile.put(f, res);
            }
            i++;
        }
        // The selection is set before reordering; the default zone is then moved to the front of
        // the list, while the view keeps file order.
        setSelectedItem(defaultZone);
        if (defaultZone != null) { // put the default zone at the beginning
            zones.remove(defaultZone);
            zones.add(0, defaultZone);
        }
    }

    public void markForSave(ComplexObject img) {
        pendingChanges.add(new ImageActionRequest(img, SaveDeleteAction.Save));
    }

    public void markForDelete(ComplexObject img) {
        pendingChanges.add(new ImageActionRequest(img, SaveDeleteAction.Delete));
    }

    /**
     * Reloads from ProjectManager's current project, then tells the view about inserted rows,
     * passing the first and last index, for example 0 and 2 for three zones.
     */
    @Override
    public void onProjectChanged(Project project, ProgressMonitor2 progress) {
        reload(progress);
        if (zones.size() > 0) {
            view.onZonesInserted(this, 0, zones.size() - 1);
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public List getAll() {
        return getZones();
    }

    /**
     * Returns a shallow copy, so callers can reorder or trim it without affecting the manager,
     * though the zones themselves are shared.
     */
    public ArrayList<ImageProject> getZones() {
        return (ArrayList) zones.clone();
    }

    /**
     * The view, the list, the default zone and both maps are cleared first, because loadZones only
     * appends.
     */
    public void reload(ProgressMonitor2 progress) {
        view.removeAllElements();
        zones.clear();
        defaultZone = null;
        zonesByFile.clear();
        zonesByName.clear();
        loadZones(progress, ProjectManager.getInstance().getCurrentProject());
    }

    @Override
    public void onSceneChanged(SceneInfo info) {
    }

    @Override
    public void onSelectionChanged(ImageProject project) {
        view.refreshElement(project);
    }

    @Override
    public void stop() {
    }

    @Override
    public void onIndexChanged(int index) {

    }

    @Override
    public void onClear() {

    }

    @Override
    public void onMessage(String message) {

    }

    public int countChangedZones() {
        int res = 0;
        for (Domain zone : zones) {
            if (zone.isChanged()) {
                res++;
            }
        }
        return res;
    }

    /**
     * Pending element saves and deletes run first, then only zones flagged as changed are written.
     */
    public void saveAll() {
        applyPendingChanges();
        for (int i = 0; i < zones.size(); i++) {
            if (zones.get(i).isChanged()) {
                DomainWriter.save(zones.get(i));
            }
        }
    }

    /**
     * Compares exactly, case included, against every loaded zone name.
     */
    public boolean isNameAvailable(String projectName) {
        for (Domain z : zones) {
            if (projectName.equals(z.getName())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean confirmClose(boolean saveWithoutAsking) {
        // A dialog result of 0 saves through the shared instance, 1 continues without saving, and
        // any other result cancels the close by returning false before anything is reset.
        if (countChangedZones() > 0) {
            if (!saveWithoutAsking) {
                int res = Reporter
                        .getDelegate()
                        .showConfirmDialog(
                                Resources
                                        .getString("zoneManager.Dialog.message"),
                                Resources
                                        .getString("zoneManager.Dialog.title"));
                if (res == 0) {
                    ZoneManager.getInstance().saveAll();
                } else if (res != 1) {
                    return false;
                }
            } else {
                ZoneManager.getInstance().saveAll();
            }
        }
        if (!StudioConfig.tmOnlyMode && getSelectedZone() != null) {
            // Skipped when no zone is selected, so the last zone stays as it was.
            ProjectManager.getInstance().getCurrentProject().setLastZone(
                    getSelectedZone().getName());
        }

        // The project file is saved on every path that reaches here; then all collections are
        // replaced with empty ones, while the view is left as it is.
        ProjectManager.getInstance().getCurrentProject().saveProject();

        zones = new ArrayList<Domain>();
        zonesByFile = new HashMap<File, Domain>();
        zonesByName = new HashMap<String, Domain>();
        pendingChanges = new HashSet<ImageActionRequest>();
        defaultZone = null;
        return true;
    }

    @Override
    public boolean confirmExit() {

        // Saves changes without asking and refreshes ProjectManager; exit is never refused.
        if (countChangedZones() > 0) {
            saveAll();
            ProjectManager manager = ProjectManager.getInstance();
            manager.refresh();
        }
        return true;
    }

    @Override
    public void onSettings(int id, Map<String, Object> settings) {

    }

    @Override
    public void onSelectedObjects(ComplexObject[] objects) {

    }

    @Override
    public void onSelectionUpdated(ImageProject project) {

    }

    @Override
    public void onRefresh2() {

    }

}
