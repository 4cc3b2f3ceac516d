import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class Texts {

    // createDialog draws this very array as the icon
    public static byte[] iconLabel;

    // the lines of /texts.txt
    private byte[][] lines;

    public Texts() {
        Vector found = new Vector();
        try {
            InputStream in = getClass().getResourceAsStream("/texts.txt");
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            // A line ends at each '\n'. '\r' is dropped, and trailing text with no final '\n' is
            // not kept.
            for (int b = in.read(); b != -1; b = in.read()) {
                if (b == '\n') {
                    found.addElement(line.toByteArray());
                    line.reset();
                } else if (b != '\r') {
                    line.write(b);
                }
            }
            in.close();
        } catch (IOException e) {
        }
        lines = new byte[found.size()][];
        found.copyInto(lines);
        // Needs at least one line.
        iconLabel = loadString(0);
    }

    // line n, counted from 0
    public final byte[] loadString(int n) {
        // An n past the last line throws.
        return lines[n];
    }
}
