/*
 * Reads an environment XML through JAXB into a TypeInformation tree and writes it back formatted
 * to a second path, so the output keeps only what the bound classes map. It expects a source and a
 * destination path; with any other argument count it prints a usage line and returns without
 * touching any file.
 */
package com.torlelin.image.agent.qtpaddin.xmlgen;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class EnvironmentFixer {

	private static String source;
	private static String destination;
	
	public static void main(String[] args) throws FileNotFoundException, JAXBException {
		System.out.println("A tool to synchronize the Add-On environment XML with the actual classes implementation.");
		if (args.length != 2) {
			System.out.println("Please specify two arguments: XML source and destination.");
			return;
		}
		source = args[0];
		destination = args[1];
		
		JAXBContext jaxbc = JAXBContext.newInstance(TypeInformation.class);
		Unmarshaller um = jaxbc.createUnmarshaller();
		// Throws JAXBException if the root element does not match a class known to the context.
		TypeInformation info = (TypeInformation)um.unmarshal(new File(source));
		
		Marshaller marshaller = jaxbc.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		marshaller.marshal(info, new FileOutputStream(destination));
	}

}
