/*
 * Serves as a zone display when no UI is attached: it has no selection and ignores every update,
 * but getSize throws, so any size query made through ZoneManager fails while this view is
 * installed.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.image.Domain;

public class NullZoneView implements ZoneView {

    @Override
    public Object getSelectedItem() {
        return null;
    }

    @Override
    public void addZone(Domain zone) {

    }

    @Override
    public void removeElement(Object object) {

    }

    @Override
    public void onZonesInserted(
            ZoneManager zoneManager, int i,
            int size) {

    }

    @Override
    public void removeAllElements() {

    }

    @Override
    public int getSize() {
        throw new RuntimeException("no size");
    }

    @Override
    public void refreshElement(ImageProject project) {

    }

}
