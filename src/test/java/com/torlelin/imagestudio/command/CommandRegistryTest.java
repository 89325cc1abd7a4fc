package com.torlelin.imagestudio.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.image.AgentCommands;
import com.torlelin.image.agent.Controller;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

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

    // Script names match regardless of case: "elementsendtext" finds the command.
    List<Command2> byName = registry.getCommandsByName("elementsendtext");
    assertEquals(1, byName.size());
    List<Parameter2> params = byName.get(0).getParameters();
    assertEquals(ElementKind.zone, params.get(0).getType());
    assertEquals(ElementKind.integer, params.get(2).getType());
    // The fourth parameter of click defaults to "1".
    assertEquals("1", registry.getCommand("click").getParameters().get(3).getDefaultValue());

    // An unknown method gives null, while an unknown script name gives an empty list.
    assertNull(registry.getCommands("noSuchCommand"));
    assertTrue(registry.getCommandsByName("NoSuchCommand").isEmpty());
  }

  /**
   * Every command of AgentCommands is in the catalogue (but waitForElementToAppear, whose screen areas no
   * script gives), and its parameters name an agent method as the add-in objects call it by reflection.
   */
  @Test
  void everyAgentCommandIsCatalogued() throws Exception {
    for (Method m : AgentCommands.class.getMethods()) {
      // Only methods returning a Map count as commands.
      if (!Map.class.isAssignableFrom(m.getReturnType()) || m.getName().equals("waitForElementToAppear")) {
        continue;
      }
      Command2 command = CommandRegistry.getInstance().getCommand(m.getName());
      assertTrue(command != null, m.getName());
      // integer maps to int, bool to boolean and every other kind to String; getMethod throws
      // NoSuchMethodException and fails the test when no Controller method takes these types.
      Class<?>[] types = command.getParameters().stream().map(p -> p.getType() == ElementKind.integer ? int.class
          : p.getType() == ElementKind.bool ? boolean.class : String.class).toArray(Class[]::new);
      Controller.class.getMethod(command.getMethod(), types);
    }
  }
}
