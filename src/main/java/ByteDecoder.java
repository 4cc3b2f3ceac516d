import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class ByteDecoder {

    // subtracted from every remapped operand
    public int baseOffset = 0;

    public byte[] input;
    public int pos;

    public byte[] output;

    public ByteDecoder(byte[] input) {
        this.input = input;
    }

    private final int remapOffset(int offset, int base) {
        int diff = offset - this.baseOffset + base;

        if (diff >= 0) {
            return diff;
        }

        return 0;
    }

    public final boolean decode(int base) {
        pos = 0;

        if (input == null) {
            return false;
        }

        int len = input.length;

        try {
            output = new byte[input.length];
        } catch (Exception e) {
            output = null;
            return false;
        }

        int unsignedInt;

        try {
            // An opcode or operand 7 at the very end has nothing after it and is copied alone.
            while (pos < len) {
                byte currentByte = input[pos];
                output[pos++] = currentByte;
                if (currentByte < 0) {
                    unsignedInt = currentByte + 256;
                } else {
                    unsignedInt = currentByte;
                }
                // bytes 0xB0-0xBF are followed by an operand; an operand of 7
                // is followed by a byte that gets remapped
                if ((pos < len) && ((unsignedInt - 176) < 0x10) && ((unsignedInt - 176) >= 0)) {
                    currentByte = input[pos];
                    output[pos++] = currentByte;

                    if ((pos < len) && (currentByte == 7)) {
                        currentByte = input[pos];
                        // Example: operand 5, baseOffset 2, base 10 gives 13; a negative result is
                        // clamped to 0. The byte is read signed, and the result is truncated to a
                        // byte.
                        output[pos++] = (byte) remapOffset(currentByte, base);
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public final InputStream toInputStream() {
        ByteArrayInputStream retStream = new ByteArrayInputStream(output);
        // The buffer is handed off once; decode must run again before the next call.
        output = null;
        return retStream;
    }
}
