/*
 * Builds a read-only map from each lower-cased web class name in MAuto's web environment list to
 * its original spelling. The map is built once when the class loads and is then reused.
 */
package com.torlelin.image.agent.qtpaddin.web;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

class MClassesMetaData {
    private static final Logger log = Logger.getLogger(MClassesMetaData.class);

    /**
     * The static initializer runs while the field is still null, so the map is built here; if
     * loading fails the field stays null and every later call rebuilds the map without storing it.
     */
    private static Map classNamesMap = getClassNamesMap();


    @SuppressWarnings("rawtypes")
	public static synchronized Map getClassNamesMap() {
        Map<String, String> map =  new HashMap<String, String>();
        if (classNamesMap == null) {
            try {
                for (Object item_ : (List) MAutoLib.getWebEnvironment()) {
                    Map item = (Map) item_;

                    String name = (String) item.get("name");
                    // Names differing only in case collapse to one key, and the last one listed
                    // wins.
                    map.put(name.toLowerCase(), name);
                }
            } catch (Exception ex) {
                log.error("Could not load web environment map from script.", ex);
                return null;
            }
            return Collections.unmodifiableMap(map);
        }
        return classNamesMap;
    }


}
