/*
 * Named screen areas, kept as one shared instance per name. forName looks the name up in a static
 * map and creates the container on first request, with a single "name" property. Each container's
 * parent is the MDriver instance, it has no rectangle, and its object id is built from its display
 * name.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.agent.qtpaddin.xmlgen.Type;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Container represents a named area on the screen. One instance is kept per name.
 */
@Component
public class MContainer extends AbstractTestableObject {

    /**
     * Cache keyed by the exact name string; the shown code only adds entries and never removes
     * them.
     */
    private static Map<String, MContainer> containersMap = new HashMap<>();

    /**
     * The constructor is private, so containers can be created only through forName.
     */
    private MContainer(String preferredName) {
        super(preferredName, containerPropSet(preferredName), null);
    }

    @Override
    protected ObjectID generateObjectID() {
        return ObjectID.getObjectIDBuilder()
                .setIdType(ObjectID.IdType.MCONTAINER)
                .setIdName(getDisplayName())
                .build();
    }

    private static Set<Property> containerPropSet(String name) {
        Set<Property> props = new HashSet<Property>();
        // An exception here is printed and an empty set is returned instead of failing
        // construction.
        try {
            props.add(new Property("name", name, MContainer.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return props;
    }

    private static Map<String, PropertyMeta> propertiesMeta = new HashMap<>();
    static {
        propertiesMeta.put("name", new PropertyMeta("name", Type.VariantType.String, true));
        propertiesMeta.put("for_children_description", new PropertyMeta("for_children_description", Type.VariantType.Boolean, false));

    }

    /**
     * For example, forName("Main") called twice returns the same object, so state set on it is
     * shared by every caller using that name.
     */
    static public MContainer forName(String name) {
        MContainer mc = containersMap.get(name);
        if (mc == null) {
            mc = new MContainer(name);
            containersMap.put(name, mc);
        }
        return mc;
    }


    @Override
    public ITestable.tagRECT getRectangle() {
        return null;
    }

    @Override
    public ITestable getParent() {
        return MDriver.getInstance();
    }
}
