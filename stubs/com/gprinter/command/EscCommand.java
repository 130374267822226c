/*
 * Stand-in for the printer maker's SDK class (not on Maven Central), with the members the app
 * calls: it builds the ESC/POS bytes of a receipt.
 */
package com.gprinter.command;

import java.nio.charset.Charset;
import java.util.Vector;

public class EscCommand {
    private final Vector<Byte> command = new Vector<Byte>();

    /** ESC @ */
    public void addInitializePrinter() {
        addBytes(new byte[] { 0x1B, 0x40 });
    }

    public void addText(String text) {
        addBytes(text.getBytes(Charset.forName("GBK")));
    }

    /** LF */
    public void addPrintAndLineFeed() {
        addBytes(new byte[] { 0x0A });
    }

    public Vector<Byte> getCommand() {
        return command;
    }

    private void addBytes(byte[] bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }
}
