/*
 * Lists the operations ZoneManager calls on whatever displays its zone list and current selection;
 * NullZoneView implements them without any display.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.image.Domain;

public interface ZoneView {
    public Object getSelectedItem();

    public void addZone(Domain zone);

    public void removeElement(Object object);

    public void onZonesInserted(ZoneManager zoneManager, int i, int size);

    public void removeAllElements();

    public int getSize();

    public void refreshElement(ImageProject project);

}
