/**
 * Reading string 37 needs Engine.stringTable, so Engine's statics load first.
 */
public final class Settings {

    // value and count of the settings form; string 37 is the default value
    public static byte[] plainValue = Engine.stringTable.loadString(37);
    public static byte[] plainCount = new byte[0];

    // the same for the mode settings form, with the option chosen there
    public static byte[] modeValue = plainValue;
    public static byte[] modeCount = new byte[0];
    public static boolean modeFlag;

    public static boolean useDefault;
}
