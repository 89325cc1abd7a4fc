package com.torlelin.image.agent.qtpaddin.xmlgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An environment file read into the JAXB model and written out again.
 */
class EnvironmentFixerTest {

	@Test
	void rewritesTheEnvironmentThroughTheModelAndDropsWhatItDoesNotMap(@TempDir Path dir) throws Exception {
		Path src = dir.resolve("in.xml");
		Path dst = dir.resolve("out.xml");
		// The input has an attribute (Unknown) and an element (Stale) that the model has no place
		// for; both must vanish from the output, while mapped values such as defaults and variant
		// types survive.
		Files.write(src, ("<TypeInformation PackageName=\"P\" AddinName=\"A\">"
				+ "<ClassInfo Name=\"MButton\" BaseClassInfoName=\"MObject\" DefaultOperationName=\"Click\" Unknown=\"x\">"
				+ "<Description>A button</Description><Stale/>"
				+ "<TypeInfo><Operation Name=\"Click\"><Argument Name=\"Count\" IsMandatory=\"false\" DefaultValue=\"1\">"
				+ "<Type VariantType=\"Integer\"/></Argument></Operation></TypeInfo>"
				+ "<Properties><Property Name=\"text\" ForDescription=\"true\"><Type VariantType=\"String\"/></Property></Properties>"
				+ "</ClassInfo></TypeInformation>").getBytes(StandardCharsets.UTF_8));

		EnvironmentFixer.main(new String[]{src.toString(), dst.toString()});

		String out = new String(Files.readAllBytes(dst), StandardCharsets.UTF_8);
		assertFalse(out.contains("Stale") || out.contains("Unknown"), out);
		TypeInformation info = (TypeInformation) JAXBContext.newInstance(TypeInformation.class).createUnmarshaller().unmarshal(dst.toFile());
		ClassInfo button = info.getClassInfo().get(0);
		assertEquals("MButton", button.getName());
		assertEquals("MObject", button.baseClassInfoName);
		assertEquals("text", button.getProperties().getProperty().get(0).getName());
		Argument count = button.getTypeInfo().getOperation().get(0).getArgument().get(0);
		assertEquals("1", count.getDefaultValue());
		assertTrue(out.contains("VariantType=\"Integer\""), out);
	}

	@Test
	void withoutTwoArgumentsNothingIsWritten(@TempDir Path dir) throws Exception {
		// With one argument main returns without throwing and writes nothing. The given path is
		// never created, so the folder stays empty.
		EnvironmentFixer.main(new String[]{dir.resolve("only-one.xml").toString()});
		assertEquals(0, Files.list(dir).count());
	}
}
