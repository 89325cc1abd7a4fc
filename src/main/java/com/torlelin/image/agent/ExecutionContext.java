package com.torlelin.image.agent;

import com.torlelin.image.AgentCommands;

/**
 * What a command object needs from the Controller that runs it: the element queries, the agent
 * commands and the result of the running command.
 */
public class ExecutionContext {
    private final ElementQuery elementQuery;
    private final AgentCommands agentCommands;
    private final CommandResult2 commandResult;
    /**
     * The only mutable field. The queries, commands and result are fixed for the context's life;
     * this stays null until setCurrentApplication is called.
     */
    private String currentApplication;

    public ExecutionContext(ElementQuery elementQuery, AgentCommands agentCommands, CommandResult2 commandResult) {
        this.elementQuery = elementQuery;
        this.agentCommands = agentCommands;
        this.commandResult = commandResult;
    }

    public ElementQuery getElementQuery() {
        return elementQuery;
    }

    public AgentCommands getAgentCommands() {
        return agentCommands;
    }

    public CommandResult2 getCommandResult() {
        return commandResult;
    }

    public String getCurrentApplication() {
        return currentApplication;
    }

    public void setCurrentApplication(String currentApplication) {
        this.currentApplication = currentApplication;
    }
}
