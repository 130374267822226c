/*
 * Enumerates three printer command languages: ESC/POS, TSC and CPCL.
 */
package ralvatix;

public enum PrinterCommand {
    ESC,   /* ESC/POS */
    TSC,
    CPCL;
}
