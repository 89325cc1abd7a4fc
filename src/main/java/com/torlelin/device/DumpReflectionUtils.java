/*
 * Builds a JSON description of methods through reflection; main prints the description of
 * Parallelizer to standard output.
 */
package com.torlelin.device;

import com.torlelin.device.ios.Parallelizer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.json.JSONArray;
import org.json.JSONObject;

public class DumpReflectionUtils {
	public static void main(String ... args){
		Class<?> c = Parallelizer.class;
		System.out.println(describe(c));
	}

	// Lists the non-public methods of the class hierarchy as JSON
	public static String describe(Class<?> c) {
		JSONArray classMethods = new JSONArray();
		int methodsIndex = 0;
		// Walks up the superclasses and stops before java.lang.Object. getSuperclass returns
		// the raw Class even when a superclass is parameterized.
		for (Class<?> current = c; current != null && !current.getName().equals("java.lang.Object"); current = current.getSuperclass()) {
			Method ms[] = current.getDeclaredMethods();
			for(int i = 0; i < ms.length; i++){
				Method method = ms[i];
				// Methods whose names contain "$" are left out.
				if (method.getName().indexOf("$") >= 0) {
					continue;
				} 
				// Protected, package-private and private methods pass; only the PUBLIC modifier
				// bit excludes a method.
				if ((method.getModifiers() & Modifier.PUBLIC) > 0) {
					continue;
				}
				// Each entry has mn (the name), r (the return type name) and p (the parameter type
				// names), so private int f(String) gives
				// {"mn":"f","r":"int","p":["java.lang.String"]}.
				JSONObject methodInfo = new JSONObject();
				methodInfo.put("mn", method.getName());
				Class<?> returnType = method.getReturnType();
				methodInfo.put("r", returnType != null ? returnType.getName() : "void");
				Class<?>[] cs = method.getParameterTypes();
				JSONArray paramArr = new JSONArray();
				for (int j = 0; j < cs.length; j++) {
					paramArr.put(j, cs[j].getName());
				}
				methodInfo.put("p", paramArr);
				// The index keeps counting across levels, so a subclass's entries come before its
				// superclasses' entries.
				classMethods.put(methodsIndex, methodInfo);
				methodsIndex++;
			}
		}
		return classMethods.toString();
	}
}
