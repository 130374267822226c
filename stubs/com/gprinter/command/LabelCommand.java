/*
 * Stand-in for the printer maker's SDK class (not on Maven Central), with the members the app
 * calls: it collects the bytes of label (TSPL) commands.
 */
package com.gprinter.command;

import java.nio.charset.Charset;
import java.util.Vector;

public class LabelCommand {
    private final Vector<Byte> command = new Vector<Byte>();

    public void addUserCommand(String userCommand) {
        for (byte b : userCommand.getBytes(Charset.forName("GBK"))) {
            command.add(b);
        }
    }

    public Vector<Byte> getCommand() {
        return command;
    }
}
