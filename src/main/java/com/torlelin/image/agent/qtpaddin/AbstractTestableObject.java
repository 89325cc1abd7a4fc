/*
 * Holds the shared behaviour of testable objects: typed description properties, a cache of runtime
 * properties, and per-type property metadata. The metadata comes by reflection from a static
 * propertiesMeta field, searched up the superclass chain, or for web proxies from the web
 * environment that MAutoLib supplies. Commands are sent by name to public methods that carry
 * FunctionMeta, return Map<String,Object> and take the controller as their first parameter;
 * missing optional arguments are filled from ArgMeta defaults. Descriptions are produced by
 * walking from an object up to its root through getParent and marshalling nested Element objects
 * with JAXB.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.appDescription.Element;
import com.torlelin.image.agent.qtpaddin.web.MAutoLib;
import com.torlelin.image.agent.qtpaddin.web.MWebProxy;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;
import com.torlelin.image.AgentCommands;
import com.torlelin.utils.Resources;

import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.apache.commons.lang3.ClassUtils;
import org.apache.log4j.Logger;

/**
 * Base class of the testable objects. It contains the operations which are
 * common to all of them.
 */
public abstract class AbstractTestableObject implements ITestable {

	/**
	 * Annotation for the functions
	 */
		@Documented
		@Inherited
		@Target(ElementType.METHOD)
		@Retention(RetentionPolicy.RUNTIME)
		public @interface FunctionMeta{
			/**
			 * return type (Variant.Types)
			 */
			VariantType returnType() default VariantType.Void;
			/**
			 * Description
			 */
			String description();
			/**
			 * Whether this function keeps the inherited function of the same name from being exposed
			 */
			boolean override() default false;
			boolean hide() default false;
		}
	
	/**
	 * Marks the parameters of exposed functions; findMatchingMethod reads isMandatory and
	 * defaultValue when an argument is missing or null.
	 */
	@Documented
	@Inherited
	@Target(ElementType.PARAMETER )
	@Retention(RetentionPolicy.RUNTIME)
	public @interface ArgMeta{
		/**
		 * A missing or null argument for a mandatory parameter makes findMatchingMethod return
		 * null, so the command does not match.
		 */
		boolean isMandatory() default true;
		String name();
		/**
		 * Parsed according to the parameter type when used: "5" becomes Integer 5 for an Integer
		 * parameter, and "TRUE" becomes true for a Boolean one. A non-numeric text for an Integer
		 * or Double parameter fails and is reported as an argument error.
		 */
		String defaultValue() default "";
	}

	/**
	 * A single name/value pair that describes an object. Its type, and so the parsing of its
	 * value, comes from the metadata of its owning Java class or of its web class name.
	 */
	public static class Property    {
		protected static final long serialVersionUID = 7853139141305824128L;
		/**
		 * Honoured only for names outside the fixed list in isRegex.
		 */
		private boolean regex = false;
		/**
		 * Null when the web-class constructor was used; getType then looks up metadata by
		 * webClazzName.
		 */
		public Class<? extends AbstractTestableObject> clazz = null;
		private final String name;
		private final Object value;
		/**
		 * Set only by the web-class constructor.
		 */
		public String webClazzName;

		/**
		 * Creates a {@link Property} with specified key and value. The value
		 * is parsed according to the property's type right away.
		 * 
		 * @param key property name
		 * @param value property value
		 * @param clazz class to which this property is belongs to (should be one of {@link AbstractTestableObject}'s children
		 */
		public Property(String key, Object value,Class<? extends AbstractTestableObject> clazz) {
			// "o_index" is stored as "index"; any other key has spaces replaced and is
			// lower-cased, so "Html Tag" becomes "html_tag".
			if (key.equals("o_index"))
				this.name = "index";
			else
				this.name = key.replace(" ", "_").toLowerCase();
			this.value = value;
			this.clazz = clazz;
			// Parsing the value here makes a malformed value throw InternalException from the
			// constructor rather than on a later read.
			getValue();
		}
		
		/**
		 * Creates a {@link Property} with specified key and value.
		 * 
		 * @param key property name
		 * @param value property value
		 * @param webClazzName web class name to which this property is belongs to
		 */
		public Property(String key, Object value,String webClazzName) {
			// This constructor does not parse the value, so a bad value shows up only on the first
			// getValue call.
			this.webClazzName = webClazzName;
			this.value = value;
			if (key.equals("o_index"))
				this.name = "index";
			else
				this.name = key.replace(" ", "_").toLowerCase();
		}

		/**
		 * Locator-like names such as html_id, css, xpath and href are always literal; the regex
		 * flag is ignored for them.
		 */
		public boolean isRegex() {
			switch (this.name) {

			case "html_tag":
			case "html_id":
			case "css":
			case "xpath":
			case "o_index":
			case "index":
			case "href":
				return false;
			default:
				return this.regex;
			}
		}

		public void setRegex(boolean regex) {
			this.regex = regex;
		}

		/**
		 * Checks the stored name, which still carries its platform prefix; getName would already
		 * have removed it.
		 */
		public DeviceType getDeviceType() {
			if (this.name.startsWith("android_"))
				return DeviceType.ANDROID;
			else if (this.name.startsWith("wp_"))
				return DeviceType.WP8;
			else if (this.name.startsWith("ios_"))
				return DeviceType.IOS_APP;
			else if (this.name.startsWith("bb_"))
				return DeviceType.BB;
			return DeviceType.UNKNOWN;
		}

		/**
		 * Declared metadata takes priority; the switch below is only a name-based fallback. Lookup
		 * uses the prefix-stripped name, so "android_width" is typed as "width".
		 */
		public VariantType getType() {
			String name = this.getName().toLowerCase();
			VariantType t = null;
			Map<String, PropertyMeta> props = null;

			// Failures during the web lookup are logged and the fallback table is used instead,
			// whereas the class lookup lets its Error propagate.
			if (clazz == null)
				try {
					props = getPropsMeta(this.webClazzName);
				} catch (Exception e) {
					log.error("No PropertyMeta found for web class " + webClazzName, e);
				}
			else
				props = getPropsMeta(clazz);
			// Missing metadata or a missing entry falls through: "width" becomes Integer,
			// "visible" becomes Boolean, and an unlisted name such as "title" becomes String.
			PropertyMeta p = props == null ? null: props.get(name);
			if (p != null) {
				t = p.type;
			}
			if (t == null)
				switch (name) {
				case "predicate":
					return VariantType.Function;

				case "index":
				case "o_index":
				case "width":
				case "height":
				case "abs_x":
				case "abs_y":
				case "dev_x":
				case "dev_y":
				case "dev_width":
				case "dev_height":
					return VariantType.Integer;
				case "enabled":
				case "checked":
				case "visible":
				case "on_screen":
				case "in_viewport":
				case "has_dimension":
				case "disabled":
					return VariantType.Boolean;
				default:
					return VariantType.String;
				}
			else
				return t;
		}

		/**
		 * @return returns the name of the property without its platform prefix.
		 */
		public String getName() {
			// Removes only the first matching prefix, so "android_text" becomes "text". This
			// stripped name is also the key used in descriptionPropMap and the runtime cache.
			String ret = this.name.toLowerCase().replace(" ", "_");
			if (ret.startsWith("android_"))
				ret = ret.substring("android_".length());
			else if (ret.startsWith("wp_"))
				ret = ret.substring("wp_".length());
			else if (ret.startsWith("ios_"))
				ret = ret.substring("ios_".length());
			else if (ret.startsWith("bb_"))
				ret = ret.substring("bb_".length());
			return ret;
		}

		@Override
		public String toString() {
			return "[" + this.name + ", " + this.value + "]";
		}

		/**
		 * The raw value is parsed again on every call; the result is not cached.
		 */
		public Object getValue() {
			try {

				if (this.value == null)
					return null;
				switch (this.getType()) {
				case Integer:
					// An empty index is treated as the first match, 0.
					if (this.getName().equals("index") && "".equals(this.value))
						return 0;
					// Parsing goes through Double so that "3.0" gives 3, and intValue truncates,
					// so "3.7" also gives 3.
					return Double.valueOf(this.value.toString()).intValue();
				case Decimal:
					return Double.valueOf(this.value.toString());
				case String:
				case Function:
					return this.value.toString();
				case Boolean:
					// False only for "0", Integer 0, Boolean false or "false" in any case;
					// anything else, including "" and "no", is true.
					return !(this.value.equals("0") || this.value.equals(0)
							|| this.value.equals(false) || "false"
								.equalsIgnoreCase(this.value.toString()));
				default:
					// Types with no conversion, for example Decimal-free types such as Void,
					// return the raw object unchanged.
					return this.value;
				}
			} catch (Exception e) {
				// Wraps any conversion failure, such as a NumberFormatException, with the name,
				// value and resolved type to help diagnosis.
				throw new InternalException(e,
						"Could not parse value. Property name: '" + this.name
								+ "'. " + "Property value: '" + this.value
								+ "'. " + "Property type: '" + this.getType()
								+ "'.", InternalException.INTERNAL_ERROR);
			}
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((this.clazz == null) ? 0 : this.clazz.getName().hashCode());
			result = prime * result
					+ ((this.name == null) ? 0 : this.name.hashCode());
			result = prime * result + (this.regex ? 1231 : 1237);
			result = prime * result
					+ ((this.value == null) ? 0 : this.value.hashCode());
			result = prime
					* result
					+ ((this.webClazzName == null) ? 0 : this.webClazzName
							.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (this.getClass() != obj.getClass())
				return false;
			Property other = (Property) obj;
			if (this.clazz == null) {
				if (other.clazz != null)
					return false;
			} else if (!this.clazz.equals(other.clazz))
				return false;
			if (this.name == null) {
				if (other.name != null)
					return false;
			} else if (!this.name.equals(other.name))
				return false;
			if (this.regex != other.regex)
				return false;
			if (this.value == null) {
				if (other.value != null)
					return false;
			} else if (!this.value.equals(other.value))
				return false;
			if (this.webClazzName == null) {
				if (other.webClazzName != null)
					return false;
			} else if (!this.webClazzName.equals(other.webClazzName))
				return false;
			return true;
		}
	}
	

	static Logger log = Logger.getLogger(AbstractTestableObject.class);
	
	protected int PROPERTIES_EXPIRE_TIME = 300000; //  default is 5 minutes
	
	/**
	 * A null displayName is allowed. The runtime cache is filled only when runtimeProperties is
	 * non-null.
	 */
	public AbstractTestableObject(@Nullable String displayName,
									 Collection<Property> properties,
									 Collection<Property> runtimeProperties) {
		this.displayName = displayName;
		if (properties!=null)
			for (Property p:properties){
				// Taken from the raw collection before addProperties filters it; if micclass
				// appears more than once, the last one wins.
				if (p.getName().equals("micclass"))
					micclass = p.getValue().toString();
			}
		// Must come before the runtime loop below, because getDescriptionProperties reads the map
		// that this call fills.
		this.addProperties(properties);		
		// Records in milliseconds when the runtime cache was filled.
		this.cachedPropsTimeStamp = System.currentTimeMillis();
		if (runtimeProperties != null){
			for (Property p : runtimeProperties){
				cachedRuntimeProperties.put(p.getName(), p.getValue());
			}
			// Description values only fill gaps, so runtime values win: runtime text="A" with
			// description text="B" leaves "A" in the cache.
			for (Property p : this.getDescriptionProperties()){
				if (!this.cachedRuntimeProperties.containsKey(p.getName())){
					cachedRuntimeProperties.put(p.getName(), p.getValue());
				}
			}
		}
	}
	
	/**
	 * Add properties to this testable object. This is used in initialization
	 * time. This should not be used in regular use. 
	 * @param properties
	 */
	protected void addProperties(Collection<Property> properties){
		// Starts as an empty map so that, if the metadata lookup fails, every property is logged
		// as unknown and dropped instead of the constructor failing.
		Map<String, PropertyMeta> propsMapMeta = new HashMap<String, PropertyMeta>();
		try{
			propsMapMeta = getPropsMeta(this);
		}catch (Exception e) {
			log.error("Failed to get propsMeta for "+this, e);
		}
		if (properties != null)
		for (Property p : properties){
			// Keys are prefix-stripped names, so "android_text" and "ios_text" share the key
			// "text" and the later one replaces the earlier one.
			if (propsMapMeta.containsKey(p.getName())){
				// Reading the value forces parsing, so a malformed property throws here before it
				// is stored.
				Object val = p.getValue();
				descriptionPropMap.put(p.getName(), p);
			}
			else
				log.warn("Unknown property: " + p);
				
		}
	}
	
	
	private ObjectID objectID;
	
	@Override
	public final ObjectID getObjectID(){
		// The first call generates the id and registers this object with the controller helper,
		// keeping the id the helper returns; later calls return that cached id.
		if (this.objectID==null){
			objectID = generateObjectID();
			// Store testable object in controller
			objectID = QtpAddinControllerHelper.getInstance().storeTestable(objectID,this);
		}
		return objectID;
	}
	
	/**
	 * Base metadata, holding only micclass. getPropsMeta finds it for this class and for any
	 * subclass that declares no field of its own.
	 */
	private final static Map<String,PropertyMeta> propertiesMeta = new HashMap<>();
	/**
	 * Per-class cache filled lazily by getPropsMeta(Class), including entries for superclasses
	 * reached while searching.
	 */
	final static Map<Class<? extends AbstractTestableObject>,Map<String,PropertyMeta>> propsMapMeta = new HashMap<>();
	/**
	 * Filled all at once, for every web class, on the first lookup by name.
	 */
	final static Map<String,Map<String,PropertyMeta>> propsMapMetaWeb = new HashMap<>();
	private static boolean propsMapMetaWebInit = false;

	/**
	 * The name is lower-cased. forDescription selects which properties getAddElement emits when
	 * only description properties are asked for.
	 */
	public static class PropertyMeta{
		public final boolean forDescription;
		public final VariantType type;
		public final String name;
		public PropertyMeta(String name, VariantType type,boolean forDesc) {
			super();
			this.forDescription = forDesc;
			this.name = name.toLowerCase();
			this.type = type;
		}
	}
	static{
		propertiesMeta.put("micclass", new PropertyMeta("micclass", VariantType.String,true));
	}

	/**
	 * Web proxies are looked up by the string their getElementType returns; every other object is
	 * looked up by its Java class.
	 */
	public static final Map<String,PropertyMeta> getPropsMeta(AbstractTestableObject obj){
		if (obj instanceof MWebProxy)
			return getPropsMeta(obj.getElementType());
		return getPropsMeta(obj.getClass());
		
	}
	
	/**
	 * Each environment entry must hold a "name" and a "properties" map whose values are maps with
	 * "type" and a Boolean "for_description". An unknown web class name gives null.
	 */
	public static final Map<String,PropertyMeta> getPropsMeta(String webClazzName){
		if (!propsMapMetaWebInit){
			for (Map<String,Object> metaWebClazz : MAutoLib.getWebEnvironment()){
				String name = (String)metaWebClazz.get("name");
				Map<String,PropertyMeta> props = new HashMap<String,PropertyMeta>();
				Map<String,Object> metaWebProps = (Map)metaWebClazz.get("properties");
				for (Map.Entry<String,Object> e : metaWebProps.entrySet()){
					Map<String,Object> metaProp = (Map)e.getValue();
					PropertyMeta meta = new PropertyMeta(e.getKey(), VariantType.getValueOf(metaProp.get("type").toString()), (Boolean)metaProp.get("for_description"));
					props.put(e.getKey(), meta);
				}
				// Added after the environment entries, so these eight geometry properties always
				// end up as non-description Integers, replacing any entries of the same name.
				props.put("abs_x", new PropertyMeta("abs_x", VariantType.Integer, false));
				props.put("abs_y", new PropertyMeta("abs_y", VariantType.Integer, false));
				props.put("abs_width", new PropertyMeta("abs_width", VariantType.Integer, false));
				props.put("abs_height", new PropertyMeta("abs_height", VariantType.Integer, false));
				
				props.put("dev_x", new PropertyMeta("dev_x", VariantType.Integer, false));
				props.put("dev_y", new PropertyMeta("dev_y", VariantType.Integer, false));
				props.put("dev_width", new PropertyMeta("dev_width", VariantType.Integer, false));
				props.put("dev_height", new PropertyMeta("dev_height", VariantType.Integer, false));
				// Read-only so callers cannot change the shared metadata.
				propsMapMetaWeb.put(name, Collections.unmodifiableMap(props));
			}
			// The flag is set only after the whole list is processed; if building fails partway,
			// the next call rebuilds from the start.
			propsMapMetaWebInit = true;
		}	
		return propsMapMetaWeb.get(webClazzName);
	}
	
	@SuppressWarnings("unchecked")
	public static final Map<String,PropertyMeta> getPropsMeta(Class<?extends AbstractTestableObject> clazz){
		// Returns early on a cache hit, including for classes first resolved by an earlier
		// superclass walk.
		if (propsMapMeta.containsKey(clazz))
			return propsMapMeta.get(clazz);
		
		
		try {
			// getDeclaredField sees only fields declared on this exact class, so an inherited
			// field leads to the NoSuchFieldException branch and a search of the superclass.
			Field f = clazz.getDeclaredField("propertiesMeta");
			f.setAccessible(true);
			// For a static field, Field.get ignores its argument. The map is wrapped read-only
			// before it is cached.
			Map<String,PropertyMeta> fieldValue= Collections.unmodifiableMap((Map<String, PropertyMeta>) f.get(clazz));
			f.setAccessible(false);
			propsMapMeta.put(clazz, fieldValue);
			return fieldValue;
		} catch(NoSuchFieldException e){
				// Walks up the hierarchy until a class declares propertiesMeta;
				// AbstractTestableObject declares one, so the walk ends there at the latest. The
				// subclass itself is not added to the cache.
				if (AbstractTestableObject.class.isAssignableFrom(clazz.getSuperclass()))
					return getPropsMeta((Class<? extends AbstractTestableObject>) clazz.getSuperclass());
			else{
				Logger.getLogger(clazz).error("This class does not have static field propertiesMeta",e);
				throw new Error(e);
			}}
			catch (Exception e) {
				// Any other reflective failure, such as access or cast problems, is also turned
				// into an Error.
				Logger.getLogger(clazz).error("Failed to get propertiesMeta for this class",e);
				throw new Error(e);
			}	
	}
 	

	/**
	 * Description properties of this testable object, the ones that
	 * populate its XML description.
	 */
	protected final Map<String,Property> descriptionPropMap = new HashMap<>();

	/**
	 * The runtime properties given when the object was created, completed
	 * with its description properties.
	 */
	protected final Map<String,Object> cachedRuntimeProperties = new HashMap<>();
	protected long cachedPropsTimeStamp = 0;
	protected String micclass;
	public final String displayName;
	
	/**
	 * Returns a live view of the map values, not a copy.
	 */
	public Collection<AbstractTestableObject.Property> getDescriptionProperties(){
		return this.descriptionPropMap.values();
	}
	
	public Property getDescriptionProperty(String name){
		// Normalises the name like the Property constructor but does not remove platform prefixes,
		// so "Html Tag" finds "html_tag" while "android_text" does not find the stored "text".
		return this.descriptionPropMap.get(name.toLowerCase().replace(" ", "_"));
	}
	
	public Object getDescriptionPropertyValue(String name){
		// Null both when the property is absent and when its value is null.
		return getDescriptionProperty(name)!=null?getDescriptionProperty(name).getValue():null;
	}
	
	@Override
	public String toString(){
		return "\n"+this.getDisplayName()+"["+this.descriptionPropMap.entrySet()+"]";
	}

	@Override
	public String getDisplayName(){
		return this.displayName;
	}

	@Override
	public String getElementType(){
		return this.getClass().getSimpleName();
	}
	
	@Override
	public List<Object> getProperties(String[] propNames){
		List<Object> retList = new LinkedList<>();
		for (String k : propNames){
			Property p= this.descriptionPropMap.get(k.toLowerCase().replace(" ", "_"));
			if (p!=null && p.getValue()!=null)
				retList.add(p.getValue());
			else
				retList.add("");
		}
		return retList;
	}
	
	/**
	 * Builds an Element from the stored description properties alone, leaving out micclass,
	 * turning values into strings and copying each property's regex flag.
	 */
	private Element getDescriptionElement(){
		Element elem = new Element();
		elem.setName(this.getDisplayName());
		elem.setType(this.getElementType());
		for(Property p: this.descriptionPropMap.values()){
			if (p.getName().equalsIgnoreCase("micclass"))
				continue;
			Element.Property elemProp = new Element.Property();
			elemProp.setName(p.getName());
			elemProp.setValue(p.getValue()!=null?p.getValue().toString():"");
			elemProp.setRegExp(p.isRegex());
			elem.getProperty().add(elemProp);
		}
		return elem;
	}
	
	/**
	 * Driven by metadata rather than by the stored properties, so every declared property appears,
	 * or only the forDescription ones, with "" where no value is stored.
	 */
	private Element getAddElement(int index,boolean addOnlyDescription){
		Element elem = new Element();
		elem.setName(this.getDisplayName());
		elem.setType(this.getElementType());
		elem.setIndex(index+"");
		// Compares the exact class, so only MWebProxy itself uses the web lookup here, whereas
		// getPropsMeta(obj) also matches subclasses.
		Map<String,PropertyMeta> props = this.getClass()==MWebProxy.class?getPropsMeta(this.getElementType()):getPropsMeta(this.getClass());
		for(PropertyMeta p: props.values()){
			if (addOnlyDescription&&!p.forDescription)
				continue;
			if (p.name.equalsIgnoreCase("micclass"))
				continue;
			// Never null, because getProperties substitutes "".
			Object value = getProperties(new String[]{p.name}).get(0);
			Element.Property elemProp = new Element.Property();
			elemProp.setName(p.name);
			elemProp.setValue(value.toString());
			elem.getProperty().add(elemProp);
		}
		return elem;
	}
	
	@Override
	public String buildDescription() {
		ITestable parent = this;
		Element child = null;
		do{
			Element elem = ((AbstractTestableObject)parent).getDescriptionElement();
			elem.setElement(child);
			child = elem;
		}while((parent=(ITestable) parent.getParent())!=null);
		try {
			// A new JAXB context is built on every call; JAXB_FRAGMENT stops the XML declaration
			// from being written.
			Marshaller m = JAXBContext.newInstance(Element.class).createMarshaller();
			//remove XML header 
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
			m.setProperty(Marshaller.JAXB_FRAGMENT, true);
			StringWriter writer = new StringWriter();
			m.marshal(child, writer);
			return writer.toString();
		} catch (Throwable e) {
			// Passes JAXB's checked exceptions on unchanged, without wrapping them.
			throw rethrow(e);
		}
			
		
	}
	
	public Map<String, Object> execute( String command, Object[] arguments,QtpAddinControllerInterface controllerInterface) {
		
		// Resets the controller's per-command parameters before each dispatch.
		controllerInterface.initCommandParams();
		
		String FROMUSERFUNC = "fromuserfunc";
		// The suffix check ignores case, so "ClickFromUserFunc" is dispatched as "Click".
		if (command.toLowerCase().endsWith(FROMUSERFUNC))
			command = command.substring(0,command.length()-FROMUSERFUNC.length());
		
		// A mutable copy, because Arrays.asList is fixed-size and findMatchingMethod may append
		// default values.
		List<Object> listOfArgs = new LinkedList<>(Arrays.asList(arguments));
		// An unknown command name throws InternalException from here; a null result means the name
		// exists but the arguments do not fit.
		Method m = findMatchingMethod(command, this.getClass(), listOfArgs);
		
		
		// Take the arguments back from the list, which may now hold default values
		arguments = listOfArgs.toArray();
		
		if (m!=null){
			try{
				Object ret_temp = null;
				// Puts the controller first, matching the required first parameter of every
				// exposed method.
				Object[] argumentsWithHandler = new Object[arguments.length+1];
				argumentsWithHandler[0] = controllerInterface;
				for (int i=0;i<arguments.length;i++)
					argumentsWithHandler[i+1] = arguments[i];
				ret_temp=(Map)m.invoke(this,argumentsWithHandler);
	
				Map<String, Object> ret = (Map)ret_temp;
				ret.put("method", m.getName());
				// A non-empty "erroMessage" entry marks failure and makes it the value that run
				// returns.
				if (ret!=null && ret.containsKey("erroMessage") && ret.get("erroMessage")!=null && !"".equals(ret.get("erroMessage")) ){
					ret.put("status", "false");
					ret.put("retKey", "erroMessage");
				}
				// Any result without an explicit status counts as success.
				if(ret!=null && !ret.containsKey("status"))
					ret.put("status","true");
				// retKey must name a key that is present; otherwise it falls back to "status". For
				// example, {"value":5} becomes retKey "status" and status "true", so run returns
				// "true".
				if (ret!=null && (!ret.containsKey("retKey")||!ret.containsKey(ret.get("retKey"))))
					ret.put("retKey","status");
				return ret;
			}catch(Throwable e){
				// Unwraps reflection's wrapper so the error map reports the method's own
				// exception.
				if (e instanceof InvocationTargetException && ((InvocationTargetException)e).getCause() instanceof Throwable)
					e = (Throwable) ((InvocationTargetException)e).getCause();
				return QtpAddinControllerHelper.buildErrorMessageMap(e);
				
			}
		}
		else{
			// Reached when the arguments do not fit the method's parameters.
			return QtpAddinControllerHelper.buildErrorMessageMap(Resources.
					 getString("uft.addin.Run.CommandNotFound.error.message", 
					 command,
					 getElementType()));		
		}
	}
	
	
	/**
	 * 
	 * @param functionName
	 * @param clazz
	 * @param arguments - considered IN/OUT parameters (in case of default parameters arguments list will be changed)
	 * @return the matching method, or null if the arguments do not fit it
	 */
	protected static Method findMatchingMethod(String functionName, Class<? extends AbstractTestableObject> clazz,List<Object> arguments){
		
		// The map is rebuilt by reflection on every call; it is not cached.
		Map<String,Method> exposedMethods = getExposedMethodsMap(clazz);
		// Lower-cased, so command names are case-insensitive.
		Method m = exposedMethods.get(functionName.toLowerCase());		
		if (m==null)
			throw new InternalException(new NoSuchMethodException(),Resources.getString("uft.addin.Run.CommandNotFound.error.message",functionName,clazz.getSimpleName()),InternalException.USER_INPUT_ERROR);
	
		// The first parameter is the controller interface; the remaining ones are matched against the arguments
		for (int i=1;i<m.getParameterTypes().length;i++){
			// Parameter i corresponds to arguments.get(i-1), because parameter 0 is the
			// controller.
			try{
				ArgMeta argMeta = null;
				for (Annotation a : m.getParameterAnnotations()[i])
					if (a instanceof ArgMeta)
						argMeta = (ArgMeta) a;

				Class<?> paramClazz = m.getParameterTypes()[i];
				Object currArg = null;
				// A supplied non-null argument must be assignable to the parameter type; a String
				// passed for an Integer parameter makes the whole method not match.
				if (arguments.size()>=i && arguments.get(i-1)!=null){
					if (!ClassUtils.isAssignable(arguments.get(i-1).getClass(), paramClazz))
						return null;
				}
				else if (!argMeta.isMandatory()){
					// Parameters are processed in order, so a short list is exactly one element
					// short here and the placeholder is added at index i-1.
					if (arguments.size()<i)
						arguments.add(null);
					switch (paramClazz.getSimpleName()){
						case "Integer" : {
							// A non-numeric default throws NumberFormatException, which the catch
							// below reports as an argument error.
							arguments.set(i-1, new Integer(argMeta.defaultValue()));
							break;
						}
						case "Double" : {
							arguments.set(i-1, new Double(argMeta.defaultValue()));
							break;
						}
						case "Boolean" : {
							// Boolean parsing is true only for "true" in any case; any other text
							// gives false.
							arguments.set(i-1, new Boolean(argMeta.defaultValue()));
							break;
						}
						// Any other parameter type receives the raw default string.
						default :{//String
							arguments.set(i-1, argMeta.defaultValue());
							break;
						}
					}
				}
				else
					return null;
			}
			catch(Exception e){	
				// The message gives the 1-based argument position, counted without the controller.
				throw new InternalException(new InvalidParameterException(),"Error in arg #"+i+": "+e.getMessage(), InternalException.USER_INPUT_ERROR);		
			}
		}
		return m;
	}
	
	/**
	 * The values can include null entries left by override markers.
	 */
	public static Collection<Method> getExposedMethods(Class<? extends AbstractTestableObject> clazz){ 
		return getExposedMethodsMap(clazz).values();
	}
		
	
	@SuppressWarnings("unchecked")
	public static Map<String,Method> getExposedMethodsMap(Class<? extends AbstractTestableObject> clazz){ 
		try{
			Map<String,Method> ret = new HashMap<>();
			for (Method m : clazz.getMethods()){
				// Only a parameterized return type can match; a raw Map or a differently typed Map
				// is skipped.
				if (m.getGenericReturnType() instanceof ParameterizedType){
					ParameterizedType type = (ParameterizedType) m.getGenericReturnType();
					if (type.getRawType().equals(Map.class) && type.getActualTypeArguments().length==2 &&
							type.getActualTypeArguments()[0].equals(String.class) && type.getActualTypeArguments()[1].equals(Object.class)){
						// only functions annotated with FunctionMeta are exposed
						boolean add = false;
						for (Annotation a : m.getAnnotations()){
							if (a instanceof FunctionMeta){
								// A null entry stops the superclass method of the same name from
								// being merged in below; the annotated method itself is not
								// exposed.
								if (((FunctionMeta) a).override()){
									ret.put(m.getName().toLowerCase(),null);// keep the inherited function out of the map
									add = false;
								}
								else
									add = true;
								// Only the first FunctionMeta annotation found is considered.
								break;
							}
						}
						if (add && m.getParameterTypes().length>=1 && AgentCommands.class.isAssignableFrom(m.getParameterTypes()[0])){ //first parameter receives the controller interface
							boolean foundArgMeta = false;

								for (int i=1;i<m.getParameterTypes().length;i++){
									foundArgMeta = false;
									for (Annotation a : m.getParameterAnnotations()[i])
										if (a instanceof ArgMeta)
											foundArgMeta=true;
								}

							// A name already present, whether from an overload, a name that
							// differs only in case, or an override marker, raises the ambiguity
							// error.
							if (ret.containsKey(m.getName().toLowerCase()))
								throw new Exception("Ambiguty Error: More then one function declaration exists for '"+m.getName()+"' in class "+clazz.getSimpleName());
							else
								ret.put(m.getName().toLowerCase(),m);
						}
					}
				}
			}
			// Recurses up the hierarchy. Null markers from superclasses are skipped, and names
			// already present, including this class's markers, are kept.
			if (AbstractTestableObject.class.isAssignableFrom(clazz.getSuperclass()))
				for (Method m : getExposedMethods((Class<? extends AbstractTestableObject>) clazz.getSuperclass())){
					if (m!=null && !ret.containsKey(m.getName().toLowerCase()))
						ret.put(m.getName().toLowerCase(),m);
				}
			return ret;
		}
		catch (Throwable e) {
			// The checked ambiguity exception escapes unchanged, without being declared.
			throw rethrow(e);
		}
	}
	
	@Override
	public Object run(String command,Object... parameters){
		Map<String,Object> ret = execute(command, parameters,QtpAddinControllerHelper.getInstance());
		return ret.get(ret.get("retKey"));
	}

	public List<ITestable> getChildren(){return this.getChildren(null);}
	
	@Override
	public List<ITestable> getChildren(String what){return new LinkedList<>();}

	@Override
	public String learnChildObjects(String what,List<String> objectIds){
		try {
			List<ITestable> ancestors = new LinkedList<>();
			ITestable parent = this;
			do{				
				// Inserting at the front reverses the upward walk, so the root ends up first.
				ancestors.add(0,parent); // upside down the tree (root is first)
			}
			while((parent=(ITestable)parent.getParent())!=null);
	
			Element child = null;
			Element ret= null;
			int index = 0;
			for (ITestable e : ancestors){
				Element elem = ((AbstractTestableObject)e).getAddElement(index++,true);
				// Each new element becomes the inner element of the previous one; the first
				// becomes the returned outermost element.
				if (child!=null)
					child.setElement(elem);
				else
					ret = elem;
				child = elem;
			}
			
			Marshaller m = JAXBContext.newInstance(Element.class).createMarshaller();
			//remove XML header 
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
			m.setProperty(Marshaller.JAXB_FRAGMENT, true);
			StringWriter writer = new StringWriter();
			m.marshal(ret, writer);
			// Runs only after marshalling succeeds. getObjectID may register objects with the
			// controller as a side effect.
			for (ITestable p : ancestors)
				objectIds.add(p.getObjectID().stringify());
			return writer.toString();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	/**
	 * Called at most once per object, by getObjectID on its first call.
	 */
	protected abstract ObjectID generateObjectID();
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((this.cachedRuntimeProperties == null) ? 0 : this.cachedRuntimeProperties
						.hashCode());
		result = prime
				* result
				+ ((this.descriptionPropMap == null) ? 0 : this.descriptionPropMap
						.hashCode());
		result = prime * result
				+ ((this.displayName == null) ? 0 : this.displayName.hashCode());
		result = prime * result + ((this.micclass == null) ? 0 : this.micclass.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		AbstractTestableObject other = (AbstractTestableObject) obj;
		if (this.cachedRuntimeProperties == null) {
			if (other.cachedRuntimeProperties != null)
				return false;
		} else if (!this.cachedRuntimeProperties.equals(other.cachedRuntimeProperties))
			return false;
		if (this.descriptionPropMap == null) {
			if (other.descriptionPropMap != null)
				return false;
		} else if (!this.descriptionPropMap.equals(other.descriptionPropMap))
			return false;
		if (this.displayName == null) {
			if (other.displayName != null)
				return false;
		} else if (!this.displayName.equals(other.displayName))
			return false;
		if (this.micclass == null) {
			if (other.micclass != null)
				return false;
		} else if (!this.micclass.equals(other.micclass))
			return false;
		return true;
	}
	
	/**
	 * Rethrows the given throwable unchanged, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked after type erasure, so a checked throwable passes without being
		// declared. The RuntimeException return type lets callers write "throw rethrow(e)" so the
		// compiler sees that the branch ends.
		throw (T) thrown;
	}
	
}
