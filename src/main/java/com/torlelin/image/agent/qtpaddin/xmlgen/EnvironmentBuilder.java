/*
 * Generates the environment XML in three steps. It first takes a cached descriptor of web classes
 * built from the maps returned by MAutoLib.getWebEnvironment. It then scans the classpath for
 * ITestable implementations and turns each one into a ClassInfo with properties and operations.
 * Finally it marshals the combined TypeInformation tree with JAXB. Class-level values come from
 * three parallel lookups keyed on exact class equality: description, default operation and icon
 * index. Properties come from AbstractTestableObject.getPropsMeta, and operations come from
 * getExposedMethods together with the FunctionMeta and ArgMeta annotations. The MWebProxy
 * operations are copied into every web class, which is why main skips MWebProxy itself.
 */
package com.torlelin.image.agent.qtpaddin.xmlgen;

import com.torlelin.image.agent.qtpaddin.AbstractTestableObject;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.ArgMeta;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.FunctionMeta;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.PropertyMeta;
import com.torlelin.image.agent.qtpaddin.ITestable;
import com.torlelin.image.agent.qtpaddin.MApplication;
import com.torlelin.image.agent.qtpaddin.MBrowser;
import com.torlelin.image.agent.qtpaddin.MButton;
import com.torlelin.image.agent.qtpaddin.MContainer;
import com.torlelin.image.agent.qtpaddin.MDevice;
import com.torlelin.image.agent.qtpaddin.MDriver;
import com.torlelin.image.agent.qtpaddin.MImageView;
import com.torlelin.image.agent.qtpaddin.MLabel;
import com.torlelin.image.agent.qtpaddin.MList;
import com.torlelin.image.agent.qtpaddin.MObject;
import com.torlelin.image.agent.qtpaddin.MPicker;
import com.torlelin.image.agent.qtpaddin.MSlider;
import com.torlelin.image.agent.qtpaddin.MSwitch;
import com.torlelin.image.agent.qtpaddin.MTextField;
import com.torlelin.image.agent.qtpaddin.MWebView;
import com.torlelin.image.agent.qtpaddin.STNativeControl;
import com.torlelin.image.agent.qtpaddin.web.MAutoLib;
import com.torlelin.image.agent.qtpaddin.web.MWebProxy;
import com.torlelin.image.agent.qtpaddin.xmlgen.ClassInfo.Properties.Property;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;

import java.io.FileOutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;

/**
 * Creates the add-in environment XML file from the testable classes.
 * 
 */
public class EnvironmentBuilder {

	static String iconPath;
	/**
	 * Filled on the first getWebClassInfo call and returned as the same object afterwards; main
	 * sets names on it and appends scanned classes to it, so those changes are visible to any
	 * later caller.
	 */
	private static TypeInformation info = null;

	/**
	 * Requires exactly one argument, the output file path; any other count throws
	 * IllegalArgumentException before scanning starts. Checked exceptions from scanning, class
	 * loading and marshalling leave unwrapped through rethrow.
	 */
	public static void main(String[] args) {

		if (args.length != 1) {
			throw new IllegalArgumentException("Wrong number of arguments.\n" +
					Arrays.toString(args) + "One argument (environment output file path) must be specified.\n");
		}

		String filePath = args[0];

		// Add-On environment descriptor
		TypeInformation environment = EnvironmentBuilder.getWebClassInfo();
		// These names go onto the cached web descriptor, so web classes and scanned classes end up
		// in one TypeInformation document.
		environment.packageName = "SeeTestTestingAgent3";
		environment.addinName = "Mobile (By Experitest)";

		try {

			// Add-On classes
			ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(true);
			// Include filters are combined with OR, so the default filters enabled by the
			// constructor argument also admit component-annotated classes; the scanner skips
			// interfaces and abstract classes.
			scanner.addIncludeFilter(new AssignableTypeFilter(ITestable.class));
			JAXBContext context = JAXBContext.newInstance(TypeInformation.class);
			
			for (BeanDefinition bd : scanner.findCandidateComponents("com.torlelin.image.agent.qtpaddin")) {
				Class<? extends AbstractTestableObject> c = (Class<? extends AbstractTestableObject>) Class
						.forName(bd.getBeanClassName());
				// MWebProxy is never written as its own class; buildClassInfo(Map) appends its
				// operations to each web class instead.
				if (c.equals(MWebProxy.class)) {
					continue;
				}
				String classDescription = EnvironmentBuilder.getClassDescription(c);
				String defaultOperationName = EnvironmentBuilder.getDefaultOperationName(c);

				String baseClassName = null;
				// The base class is named only when the direct superclass is MObject or a subclass
				// of it; e.g. a class extending MObject directly gets "MObject", and a class whose
				// superclass lies outside that hierarchy gets none.
				if (MObject.class.isAssignableFrom(c.getSuperclass())) {
					baseClassName = c.getSuperclass().getSimpleName();
				}

				// An index of -1 makes buildClassInfo omit the IconInfo element.
				long iconIndex = getIconIndex(c);
				ClassInfo classInfo = buildClassInfo(c.getSimpleName(), iconIndex, classDescription,
						defaultOperationName, baseClassName);
				Map<String, PropertyMeta> properties = AbstractTestableObject.getPropsMeta(c);

				// Each property gets an empty description, so buildProperty leaves Description
				// unset; addProperty drops any property named micclass.
				for (PropertyMeta propertyMeta : properties.values()) {
					EnvironmentBuilder.addProperty(classInfo, propertyMeta.name, propertyMeta.forDescription,
							propertyMeta.type, "");
				}

				// The label lets the inner annotation loop abandon the whole method when
				// FunctionMeta marks it hidden or as an override.
				methodLoop:
				for (Method method : AbstractTestableObject.getExposedMethods(c)) {
					// Null entries in the exposed-method list are skipped.
					if (method == null) {
						continue;
					}

					String methodName = method.getName();
					String funcDescription = "";
					// A method without FunctionMeta is still emitted, with no description and a
					// Void return, which buildFunction turns into an operation without
					// ReturnValueType.
					VariantType returnType = Type.VariantType.Void;
					for (Annotation annotation : method.getAnnotations()) {
						if (annotation instanceof FunctionMeta) {
							if (((FunctionMeta) annotation).hide()) {
								continue methodLoop;
							} else if (((FunctionMeta) annotation).override()) {
								continue methodLoop;
							}


							funcDescription = ((FunctionMeta) annotation).description();
							returnType = ((FunctionMeta) annotation).returnType();
						}
					}
					// build the arguments, skipping the first parameter
					List<Argument> arguments = new LinkedList<Argument>();
					// Starts at index 1 because the first Java parameter is not part of the
					// operation's signature, so a one-parameter method yields no arguments; each
					// remaining parameter takes its name, mandatory flag and default from its
					// ArgMeta annotation.
					for (int arg = 1; arg < method.getParameterTypes().length; arg++) {
						ArgMeta argMeta = null;
						for (Annotation annotation : method.getParameterAnnotations()[arg]) {
							if (annotation instanceof ArgMeta) {
								argMeta = (ArgMeta) annotation;
							}
						}
						// The variant type is looked up by the parameter's simple class name, e.g.
						// "String" for a String parameter.
						VariantType parameterType = Type.VariantType.getValueOf(method.getParameterTypes()[arg]
								.getSimpleName());

						arguments.add(EnvironmentBuilder.buildArgument(argMeta.name(), parameterType, argMeta.isMandatory(),
								argMeta.defaultValue()));
					}
					EnvironmentBuilder.addFunction(classInfo, methodName, returnType, arguments, funcDescription);
				}
				// Scanned classes are appended after the web classes already in the cached list,
				// so web classes come first in the output.
				environment.classInfo.add(classInfo);
			}

			// marshall it
			Marshaller marshaller = context.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			// The file at filePath is created or truncated and the formatted XML is written to it.
			marshaller.marshal(environment, new FileOutputStream(filePath));

		} catch (Exception e) {
			// Written as a throw so the compiler sees the path end; what actually propagates is e
			// itself, thrown inside rethrow.
			throw rethrow(e);
		}
	}

	/**
	 * Builds one ClassInfo per web-class map, in list order, and caches the result in info; later
	 * calls return the cached object without reading the web environment again.
	 */
	public static TypeInformation getWebClassInfo() {
		if (info != null) {
			return info;
		}
		List<Map<String, Object>> classes = MAutoLib.getWebEnvironment();

		TypeInformation typeInformation = new TypeInformation();
		typeInformation.classInfo = new LinkedList<ClassInfo>();

		for (Map<String, Object> clazz : classes) {
			ClassInfo classInfo = EnvironmentBuilder.buildClassInfo(clazz);
			typeInformation.classInfo.add(classInfo);
		}

		info = typeInformation;

		return info;
	}

	/**
	 * The micclass check ignores case, so "MicClass" is dropped too; all other properties are
	 * appended in call order.
	 */
	private static void addProperty(ClassInfo classInfo, String propertyName, boolean forDesc,
			VariantType propertyType, String description) {
		if ("micclass".equalsIgnoreCase(propertyName)) {
			return;
		}
		classInfo.properties.property.add(buildProperty(propertyName, forDesc, propertyType, description));
	}

	/**
	 * Operations are appended with no duplicate-name check, so a map-described function and an
	 * MWebProxy method with the same name both appear.
	 */
	private static void addFunction(ClassInfo classInfo, String name, VariantType returnType, List<Argument> arguments,
			String description) {
		classInfo.typeInfo.operation.add(EnvironmentBuilder.buildFunction(name, returnType, arguments, description));
	}

	private static Operation buildFunction(String fnName, VariantType returnType, List<Argument> arguments,
			String description) {
		Operation function = new Operation();
		function.name = toUpperCase(fnName);
		function.description = description;
		// A null or Void return type leaves returnValueType unset, so no ReturnValueType is
		// written for the operation.
		if (returnType != null && returnType != Type.VariantType.Void) {
			function.returnValueType = new ReturnValueType();
			function.returnValueType.type = new Type();
			function.returnValueType.type.variantType = returnType;
		}
		// The caller's list is stored as is, not copied.
		function.argument = arguments;
		return function;
	}

	/**
	 * Uppercases only the first character, using the English locale so the result does not depend
	 * on the default locale; e.g. "getText" becomes "GetText". Requires a non-empty, non-null
	 * string, because substring(0, 1) throws on an empty one.
	 */
	public static String toUpperCase(String str) {
		String start = str.substring(0, 1);
		String end = str.substring(1);
		return start.toUpperCase(Locale.ENGLISH) + end;
	}

	/**
	 * Every property is marked for verification. The description is set only when non-empty; both
	 * callers pass "", so Description stays unset.
	 */
	private static Property buildProperty(String propertyName, boolean forDescription, VariantType variantType,
			String description) {
		Property property = new Property();
		property.forDescription = forDescription;
		property.name = propertyName;
		property.type = new Type();
		property.forVerification = true;
		if (description != null && !description.isEmpty()) {
			property.description = description;

		}
		property.type.variantType = variantType;
		return property;
	}

	/**
	 * Reads one web class from its map: name, iconIndex as a decimal string, description and
	 * defaultOperation, then a properties map keyed by property name and a functions map keyed by
	 * function name, each value itself a map. After those functions it appends the MWebProxy
	 * operations, using the same annotation rules as main.
	 */
	@SuppressWarnings("unchecked")
	private static ClassInfo buildClassInfo(Map<String, Object> clazz) {
		String className = (String) clazz.get("name");
		// The value must be a String holding a long; "-1" yields a class without IconInfo.
		long iconIndex = Long.parseLong((String) clazz.get("iconIndex"));
		String description = (String) clazz.get("description");
		String defaultOperation = (String) clazz.get("defaultOperation");
		String baseClassName = null;
		// MWebElement gets no base class; every other web class names MWebElement as its base.
		if (!className.equals("MWebElement")) {
			baseClassName = "MWebElement";
		}
		ClassInfo classInfo = EnvironmentBuilder.buildClassInfo(className, iconIndex, description, defaultOperation,
				baseClassName);
		Map<String, Object> properties = (Map<String, Object>) clazz.get("properties");
		for (Entry<String, Object> property : properties.entrySet()) {
			Map<String, Object> propertyMap = (Map<String, Object>) property.getValue();

			// The for_description value is unboxed, so it must be present and Boolean.
			addProperty(classInfo, property.getKey(), (Boolean) propertyMap.get("for_description"),
					VariantType.getValueOf(propertyMap.get("type").toString()), "");
		}

		Map<String, Object> functions = (Map<String, Object>) clazz.get("functions");
		for (Entry<String, Object> function : functions.entrySet()) {
			Map<String, Object> functionMap = (Map<String, Object>) function.getValue();
			List<Argument> args = new LinkedList<Argument>();
			List<Map<String, Object>> funArgs = (List<Map<String, Object>>) functionMap.get("args");
			for (Map<String, Object> funArg : funArgs) {
				// defaultVal stays null when the key is absent; buildArgument ignores it anyway
				// for mandatory arguments.
				String defaultVal = null;
				if (funArg.containsKey("defaultValue")) {
					defaultVal = funArg.get("defaultValue").toString();
				}

				args.add(buildArgument((String) funArg.get("name"),
						VariantType.getValueOf(funArg.get("type").toString()),
						(Boolean) funArg.get("manatory"), defaultVal
						));
			}

			addFunction(classInfo, function.getKey(), VariantType.getValueOf(functionMap.get("return_type").toString()),
					args, "");
		}

		// also add the functions exposed by MWebProxy
		methodLoop:
		for (Method method : AbstractTestableObject.getExposedMethods(MWebProxy.class)) {
			if (method == null) {
				continue;
			}

			String methodName = method.getName();
			String funcDescription = "";
			VariantType returnType = Type.VariantType.Void;
			for (Annotation annotation : method.getAnnotations()) {
				if (annotation instanceof FunctionMeta) {
					if (((FunctionMeta) annotation).hide()) {
						continue methodLoop;
					} else if (((FunctionMeta) annotation).override()) {
						continue methodLoop;
					}

					funcDescription = ((FunctionMeta) annotation).description();
					returnType = ((FunctionMeta) annotation).returnType();
				}
			}
			// build the arguments, skipping the first parameter
			List<Argument> args = new LinkedList<Argument>();
			// Same parameter handling as in main: the first Java parameter is skipped, and ArgMeta
			// supplies name, mandatory flag and default.
			for (int arg = 1; arg < method.getParameterTypes().length; arg++) {
				ArgMeta argMeta = null;
				for (Annotation annotation : method.getParameterAnnotations()[arg]) {
					if (annotation instanceof ArgMeta) {
						argMeta = (ArgMeta) annotation;
					}
				}
				VariantType parameterType = Type.VariantType.getValueOf(method.getParameterTypes()[arg]
						.getSimpleName());
				args.add(EnvironmentBuilder.buildArgument(argMeta.name(), parameterType, argMeta.isMandatory(),
						argMeta.defaultValue()));
			}
			EnvironmentBuilder.addFunction(classInfo, methodName, returnType, args, funcDescription);
		}

		return classInfo;
	}

	/**
	 * Names are capitalized like operation names and every argument has direction "In". The
	 * default is kept only for optional arguments; e.g. a mandatory argument with default "5" is
	 * written without it.
	 */
	private static Argument buildArgument(String name, VariantType variantType, boolean isMandatory, String defaultValue) {
		Argument argument = new Argument();

		argument.name = toUpperCase(name);
		argument.direction = "In";
		argument.isMandatory = isMandatory;
		if (!isMandatory) {
			argument.defaultValue = defaultValue;
		}
		argument.type = new Type();
		argument.type.variantType = variantType;
		return argument;

	}

	/**
	 * Fills the parts common to web and scanned classes. Description, default operation and base
	 * class are set only when non-empty, and IconInfo only when iconIndex is not -1, with an empty
	 * IconFile. The property and operation lists start empty and non-null, because addProperty and
	 * addFunction append to them.
	 */
	private static ClassInfo buildClassInfo(String name, long iconIndex, String description, String defaultOperationName,
			String baseClassInfoName) {
		ClassInfo classInfo = new ClassInfo();

		// base info
		classInfo.name = name;
		if (iconIndex != -1) {
			classInfo.iconInfo = new IconInfo();
			classInfo.iconInfo.iconFile = "";
			classInfo.iconInfo.iconIndex = BigInteger.valueOf(iconIndex);
		}
		if (description != null && !description.isEmpty()) {
			classInfo.description = description;
		}
		if (defaultOperationName != null && !defaultOperationName.isEmpty()) {
			classInfo.defaultOperationName = defaultOperationName;
		}

		// properties
		classInfo.properties = new ClassInfo.Properties();
		classInfo.properties.property = new LinkedList<Property>();

		// type info
		classInfo.typeInfo = new TypeInfo();
		classInfo.typeInfo.operation = new LinkedList<Operation>();

		if (baseClassInfoName != null && !baseClassInfoName.isEmpty()) {
			classInfo.baseClassInfoName = baseClassInfoName;
		}
		return classInfo;
	}

	/**
	 * Gathers the same values main computes inline for a scanned class and passes them to the
	 * common builder.
	 */
	private static ClassInfo buildClassInfo(Class<? extends AbstractTestableObject> c) {
		String className = c.getSimpleName();

		long iconIndex = getIconIndex(c);
		String description = getClassDescription(c);
		String defaultOperationName = getDefaultOperationName(c);
		String baseClassInfoName = null;

		if (MObject.class.isAssignableFrom(c.getSuperclass())) {
			baseClassInfoName = c.getSuperclass().getSimpleName();
		}

		return EnvironmentBuilder.buildClassInfo(className, iconIndex, description, defaultOperationName,
				baseClassInfoName);
	}

	/**
	 * Matches by exact class equality, so a subclass of a listed class gets "" rather than its
	 * parent's text; "" leaves Description unset.
	 */
	public static String getClassDescription(Class<? extends AbstractTestableObject> c) {
		if (c.equals(STNativeControl.class)) {
			return "SeeTest Native Control";
		} else if (c.equals(MObject.class)) {
			return "Superclass of SeeTest Native and Web UI elements";
		} else if (c.equals(MDriver.class)) {
			return "The root of the Object Repository hierarchy, exposes a set of utility functions";
		} else if (c.equals(MDevice.class)) {
			return "A mobile device object";
		} else if (c.equals(MApplication.class)) {
			return "A mobile Native application or Web URL";
		} else if (c.equals(MButton.class)) {
			return "A native button object";
		} else if (c.equals(MWebView.class)) {
			return "A mobile hybrid view";
		} else if (c.equals(MImageView.class)) {
			return "A mobile native image view";
		} else if (c.equals(MLabel.class)) {
			return "A mobile native label";
		} else if (c.equals(MPicker.class)) {
			return "A mobile native picker";
		} else if (c.equals(MTextField.class)) {
			return "A mobile native text edit field";
		} else if (c.equals(MSwitch.class)) {
			return "A mobile native switch";
		} else if (c.equals(MSlider.class)) {
			return "A mobile native slider";
		} else if (c.equals(MContainer.class)) {
			return "Mobile objects repository container";
		} else if (c.equals(MBrowser.class)) {
			return "Mobile browser";
		} else if (c.equals(MList.class)) {
			return "A mobile native list containing elements";
		} else {
			return "";
		}
	}

	/**
	 * Uses the same exact-match lookup. "", returned for unlisted classes and several listed ones,
	 * means no DefaultOperationName is written.
	 */
	public static String getDefaultOperationName(Class<? extends AbstractTestableObject> c) {
		if (c.equals(STNativeControl.class)) {
			return "";
		} else if (c.equals(MObject.class)) {
			return "Click";
		} else if (c.equals(MDriver.class)) {
			return "";
		} else if (c.equals(MDevice.class)) {
			return "Open";
		} else if (c.equals(MApplication.class)) {
			return "Launch";
		} else if (c.equals(MButton.class)) {
			return "Click";
		} else if (c.equals(MWebView.class)) {
			return "RunJavaScript";
		} else if (c.equals(MImageView.class)) {
			return "Click";
		} else if (c.equals(MLabel.class)) {
			return "GetText";
		} else if (c.equals(MPicker.class)) {
			return "Pick";
		} else if (c.equals(MTextField.class)) {
			return "SetText";
		} else if (c.equals(MSwitch.class)) {
			return "Switch";
		} else if (c.equals(MSlider.class)) {
			return "SlideTo";
		} else if (c.equals(MContainer.class)) {
			return "";
		} else if (c.equals(MBrowser.class)) {
			return "Sync";
		} else if (c.equals(MList.class)) {
			return "ScrollTo";
		} else {
			return "";
		}
	}

	/**
	 * Uses the same exact-match lookup. -1, returned for MObject, MBrowser, MList and unlisted
	 * classes, means no IconInfo.
	 */
	public static long getIconIndex(Class<? extends AbstractTestableObject> c) {
		if (c.equals(STNativeControl.class)) {
			return 5;
		} else if (c.equals(MObject.class)) {
			return -1;
		} else if (c.equals(MDriver.class)) {
			return 113;
		} else if (c.equals(MDevice.class)) {
			return 114;
		} else if (c.equals(MApplication.class)) {
			return 115;
		} else if (c.equals(MButton.class)) {
			return 100;
		} else if (c.equals(MWebView.class)) {
			return 101;
		} else if (c.equals(MImageView.class)) {
			return 102;
		} else if (c.equals(MLabel.class)) {
			return 103;
		} else if (c.equals(MPicker.class)) {
			return 108;
		} else if (c.equals(MTextField.class)) {
			return 106;
		} else if (c.equals(MSwitch.class)) {
			return 105;
		} else if (c.equals(MSlider.class)) {
			return 107;
		} else if (c.equals(MContainer.class)) {
			return 116;
		} else if (c.equals(MBrowser.class)) {
			return -1;
		} else if (c.equals(MList.class)) {
			return -1;
		} else {
			return -1;
		}
	}

	// rethrows the given exception unchanged, without wrapping checked exceptions
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so nothing is checked at run time and a checked exception
		// leaves methods that do not declare it; the method never returns normally.
		throw (T) thrown;
	}

}
