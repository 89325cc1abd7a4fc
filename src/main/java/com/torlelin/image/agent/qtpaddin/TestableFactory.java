package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpProperty;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.Property;
import com.torlelin.image.agent.qtpaddin.appDescription.Element;
import com.torlelin.image.deviceactions.analyzer.DeviceElementClassifier;
import com.torlelin.image.deviceactions.analyzer.PlatformClassList;
import com.torlelin.application.StudioConfig;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Turns descriptions and dump nodes into test objects, and finds the dump nodes a description
 * names.
 */
public class TestableFactory {

	/**
	 * The test object class of a dump node: the first registered class whose native classes hold
	 * the node's known class or class; MObject when none does.
	 */
	public static Class<? extends MObject> getMClass(DumpNode node) {
		// The key names depend on the naming scheme, for both the known class and the class.
		String knownClassKey = StudioConfig.useNewNames ? "known_class" : "knownSuperClass";
		String classKey = StudioConfig.useNewNames ? DeviceElementClassifier.getPlatformName(node) + "_class" : "class";
		String knownClass = node.getPropertyValue(knownClassKey);
		String clazz = node.getPropertyValue(classKey);
		// The registry's iteration order decides ties: a node matching two classes gets the first
		// one met.
		for (Map.Entry<Class<? extends MObject>, PlatformClassList> e : DeviceElementClassifier.classRegistry.entrySet()) {
			// MObject is the fallback, so it is skipped here and any more specific class wins.
			if (e.getKey() == null || e.getKey() == MObject.class)
				continue;
			if (e.getValue().hasPlatformClass(knownClass, null) || e.getValue().hasPlatformClass(clazz, null))
				return e.getKey();
		}
		return MObject.class;
	}

	public static Element unmarshal(String xml) throws JAXBException {
		return (Element) JAXBContext.newInstance(Element.class).createUnmarshaller().unmarshal(new StringReader(xml));
	}

	public static Set<Property> propSetFromElement(Element element, Class<? extends AbstractTestableObject> clazz) {
		Set<Property> props = new HashSet<>();
		for (Element.Property ep : element.getProperty()) {
			Property p = new Property(ep.getName(), ep.getValue(), clazz);
			p.setRegex(ep.isRegExp());
			props.add(p);
		}
		return props;
	}

	/**
	 * The node's properties that the class knows, plus the geometry of the node on the device.
	 */
	public static Set<Property> propSetFromDumpElem(DumpNode node, Class<? extends AbstractTestableObject> clazz) {
		Set<Property> props = new HashSet<>();
		Map<String, AbstractTestableObject.PropertyMeta> meta = AbstractTestableObject.getPropsMeta(clazz);
		for (Map.Entry<String, DumpProperty> e : node.getProperties().entrySet()) {
			// The key is lowercased and any platform prefix dropped to look up the metadata, so
			// "android_Text" is looked up as "text". The property keeps its dump name.
			if (meta.containsKey(e.getKey().toLowerCase().replaceFirst("^(android|ios|wp|bb)_", "")))
				props.add(new Property(e.getKey(), e.getValue().getValue(), clazz));
		}
		// The node must have screen bounds.
		java.awt.Rectangle r = node.getScreenBounds();
		props.add(new Property("dev_x", r.x, clazz));
		props.add(new Property("dev_y", r.y, clazz));
		props.add(new Property("dev_width", r.width, clazz));
		props.add(new Property("dev_height", r.height, clazz));
		return props;
	}

	/**
	 * The test object of a dump node, of the node's class, taken from that point.
	 */
	public static MObject create(DumpNode node, String deviceName, ObjectID parentID) {
		Class<? extends MObject> c = getMClass(node);
		Collection<Property> props = propSetFromDumpElem(node, c);
		// the description holds the properties meant for descriptions (the node's own index is its place among
		// its siblings, not among the matches); all are runtime values
		Collection<Property> description = new HashSet<>();
		Map<String, AbstractTestableObject.PropertyMeta> meta = AbstractTestableObject.getPropsMeta(c);
		for (Property p : props) {
			AbstractTestableObject.PropertyMeta m = meta.get(p.getName().toLowerCase().replaceFirst("^(android|ios|wp|bb)_", ""));
			if (m != null && m.forDescription && !p.getName().equals("index"))
				description.add(p);
		}
		try {
			// Every MObject subclass needs a public constructor taking exactly these five types; a
			// class without one fails here as an internal error.
			return c.getConstructor(Collection.class, Collection.class, String.class, ObjectID.class, ObjectID.InitSource.class)
					.newInstance(description, props, deviceName, parentID, ObjectID.InitSource.FROM_POINT);
		} catch (ReflectiveOperationException e) {
			throw new InternalException(e, "Could not create " + c.getSimpleName(), InternalException.INTERNAL_ERROR);
		}
	}

	/**
	 * The test object of an id written from a description: a device by its name and serial, as
	 * MDevice writes them in its id; null for the other kinds.
	 */
	public static AbstractTestableObject create(ObjectID id) {
		return id.id_type == ObjectID.IdType.MDEVICE ? MDevice.forNameAndSerial(id.device_name, id.id_name) : null;
	}

	/**
	 * Finds the dump nodes of a device that are of a class and match every description property
	 * (index aside: it picks one of the matches).
	 */
	public static class TestableFinder {
		private final Class<? extends MObject> clazz;
		private final Set<Property> properties;
		private final ITestable parent;
		private final String deviceName;
		private final Integer index;
		private final DumpNode root;

		public TestableFinder(Class<? extends MObject> clazz, Set<Property> properties, ITestable parent,
							  String deviceName, Integer index, DumpNode root) {
			this.clazz = clazz;
			this.properties = properties;
			this.parent = parent;
			this.deviceName = deviceName;
			this.index = index;
			this.root = root;
		}

		public static TestableFinder fromTestable(MObject testable) {
			// An index value that is not an Integer counts as no index, and then every match is
			// returned.
			Object index = testable.getDescriptionPropertyValue("index");
			return new TestableFinder(testable.getClass(), new HashSet<>(testable.getDescriptionProperties()),
					testable.getParent(), testable.getDeviceName(), index instanceof Integer ? (Integer) index : null, null);
		}

		/**
		 * The xpath of the description and the index of the match, as a two-slot array.
		 */
		public Object[] getXPath() {
			StringBuilder xpath = new StringBuilder("//*");
			List<String> conditions = new ArrayList<>();
			for (Property p : properties) {
				// index, micclass and null values add no condition, the same properties matches()
				// skips.
				if (p.getName().equals("index") || p.getName().equals("micclass") || p.getValue() == null)
					continue;
				// XPath 1.0 has no escape in a literal: a value with ' goes in double quotes, one with both in concat
				String v = String.valueOf(p.getValue());
				// The value it's becomes "it's", and a'b"c becomes concat('a',"'",'b"c').
				v = !v.contains("'") ? "'" + v + "'" : !v.contains("\"") ? "\"" + v + "\"" : "concat('" + v.replace("'", "',\"'\",'") + "')";
				// matches() is an XPath 2.0 function, so the regex form needs an engine that has
				// it.
				conditions.add(p.isRegex() ? "matches(@" + p.getName() + ", " + v + ")"
						: "@" + p.getName() + "=" + v);
			}
			if (!conditions.isEmpty())
				xpath.append('[').append(String.join(" and ", conditions)).append(']');
			// With no index set, the second slot is 0.
			return new Object[]{xpath.toString(), index == null ? 0 : index};
		}

		public void searchInDevice(Device device, List<DumpNode> found) {
			// A finder given a root searches that root rather than the device's current dump.
			DumpNode dump = root != null ? root : device.getDumpFile();
			if (dump == null)
				throw new InternalException(null, "No dump of device " + deviceName, InternalException.ELEMENT_IDENTIFICATION);
			List<DumpNode> matches = new ArrayList<>();
			collect(dump, matches);
			if (index != null) {
				// The index counts the matches from 0 in document order; an index at or past the
				// count adds nothing.
				if (index < matches.size())
					found.add(matches.get(index));
			} else {
				found.addAll(matches);
			}
		}

		private void collect(DumpNode node, List<DumpNode> matches) {
			// A node is tested before its children, so matches come in document order, which the
			// index relies on. isAssignableFrom also lets a finder for a base class match nodes of
			// its subclasses.
			if (clazz.isAssignableFrom(getMClass(node)) && matches(node))
				matches.add(node);
			for (DumpNode child : node.getChildren())
				collect(child, matches);
		}

		private boolean matches(DumpNode node) {
			for (Property p : properties) {
				if (p.getName().equals("index") || p.getName().equals("micclass") || p.getValue() == null)
					continue;
				String value = node.getPropertyValue(p.getName());
				// A node that lacks a described attribute never matches, even for a pattern that
				// accepts any text.
				if (value == null)
					return false;
				// String.matches needs the pattern to match the whole value, not just a part of
				// it.
				if (p.isRegex() ? !value.matches(p.getValue().toString()) : !value.equals(p.getValue().toString()))
					return false;
			}
			return true;
		}

		/**
		 * One test object per matching node, as the parent's child taken from that point.
		 */
		public List<ITestable> find() {
			List<DumpNode> nodes = new ArrayList<>();
			searchInDevice(DeviceManager.getInstance().getOrCreateDevice(deviceName), nodes);
			List<ITestable> ret = new ArrayList<>();
			for (DumpNode node : nodes)
				ret.add(create(node, deviceName, parent == null ? null : parent.getObjectID()));
			return ret;
		}
	}
}
