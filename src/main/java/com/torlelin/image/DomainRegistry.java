/*
 * Lists domain names and looks up image projects by name.
 */
package com.torlelin.image;

import com.torlelin.imagestudio.model.ImageProject;

import java.util.List;

public interface DomainRegistry {
    String[] getNames();
    ImageProject findByName(String name);
    List<ImageProject> getAll();
}
