package com.torlelin.imagestudio.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CommandRegistryTest {

  @Test
  void catalogueAnswersByMethodAndByScriptName() {
    CommandRegistry registry = CommandRegistry.getInstance();
    Command2 getText = registry.getCommand("elementGetText");
    assertEquals("text", getText.getReturnKey());
    assertEquals(ReturnType.STRING, getText.getReturnType());
    assertEquals(CommandType.object, getText.getType());
    assertTrue(getText.isWebEnabled());
    assertFalse(registry.getCommand("runNativeAPICall").isWebEnabled());

    List<Command2> byName = registry.getCommandsByName("elementsendtext");
    assertEquals(1, byName.size());
    List<Parameter2> params = byName.get(0).getParameters();
    assertEquals(ElementKind.zone, params.get(0).getType());
    assertEquals(ElementKind.integer, params.get(2).getType());
    assertEquals("1", registry.getCommand("click").getParameters().get(3).getDefaultValue());

    assertNull(registry.getCommands("noSuchCommand"));
    assertTrue(registry.getCommandsByName("NoSuchCommand").isEmpty());
  }
}
