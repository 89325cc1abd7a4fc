/*
 * A fallback command whose act always throws UnSupportedCommandException. Lombok's @SneakyThrows
 * lets that checked exception leave act even though the signature declares none. Parsing and
 * validation do nothing, and both description strings are null.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;

public class UnSupportedCommand extends Command {

    private static Logger _log = Logger.getLogger(UnSupportedCommand.class);

    @Override
    @SneakyThrows
    public void act() {
        throw new UnSupportedCommandException();
    }

    @Override
    public String getFailureString() {
        return null;
    }

    @Override
    public String getOperationString() {
        return null;
    }

    @Override
    public void parseParamas() {

    }

    @Override
    public void validateParamas() {

    }
}
