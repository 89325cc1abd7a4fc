package com.torlelin.image.agent.qtpaddin.xmlgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The environment XML that EnvironmentBuilder writes, read back through the same JAXB model.
 */
class EnvironmentBuilderTest {

	@Test
	void writesTheTestObjectClassesWithTheirOperations(@TempDir Path dir) throws Exception {
		Path out = dir.resolve("environment.xml");

		// The single argument is the output path.
		EnvironmentBuilder.main(new String[] { out.toString() });

		TypeInformation info = (TypeInformation) JAXBContext.newInstance(TypeInformation.class).createUnmarshaller().unmarshal(out.toFile());
		ClassInfo picker = info.getClassInfo().stream().filter(c -> "MPicker".equals(c.getName())).findFirst().get();
		assertEquals("MObject", picker.baseClassInfoName);
		Operation pick = picker.getTypeInfo().getOperation().stream().filter(o -> "Pick".equals(o.getName())).findFirst().get();
		assertEquals("ValueToPick", pick.getArgument().get(0).getName());
		// Pick's second argument keeps its default, "0". MWebProxy gets no class entry.
		assertEquals("0", pick.getArgument().get(1).getDefaultValue());
		assertTrue(info.getClassInfo().stream().noneMatch(c -> "MWebProxy".equals(c.getName())));
	}

	@Test
	void wantsExactlyTheOutputFile() {
		// No output path: main throws rather than writing anywhere.
		assertThrows(IllegalArgumentException.class, () -> EnvironmentBuilder.main(new String[0]));
	}
}
