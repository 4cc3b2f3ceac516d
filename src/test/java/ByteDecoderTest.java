/*
 * Checks ByteDecoder on byte streams: the operand after a controller byte 0xBn followed by 7 is
 * rewritten, every other byte copies through unchanged, and null input is refused. Each expected
 * operand equals the operand plus the decode argument minus baseOffset, clamped at zero.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ByteDecoderTest {

    @Test
    public void remapsTheVolumeOperandOfAControllerAndCopiesTheRest() {
        // Only the first controller has number 7; 0xB0 with 10 and the note byte 0x90 with 7 keep
        // their bytes, and 5 + 10 - 2 = 13.
        ByteDecoder d = new ByteDecoder(new byte[] {(byte) 0xB3, 7, 5, (byte) 0xB0, 10, 5, (byte) 0x90, 7, 5, 0});
        d.baseOffset = 2;
        assertTrue(d.decode(10));
        assertArrayEquals(new byte[] {(byte) 0xB3, 7, 13, (byte) 0xB0, 10, 5, (byte) 0x90, 7, 5, 0}, d.output);
    }

    @Test
    public void theLastByteIsCopiedOrRemappedToo() {
        ByteDecoder d = new ByteDecoder(new byte[] {(byte) 0x90, 60, 100});
        assertTrue(d.decode(10));
        assertArrayEquals(new byte[] {(byte) 0x90, 60, 100}, d.output);
        d = new ByteDecoder(new byte[] {(byte) 0x90, 60, (byte) 0xB1, 7, 5});
        d.baseOffset = 2;
        assertTrue(d.decode(10));
        assertArrayEquals(new byte[] {(byte) 0x90, 60, (byte) 0xB1, 7, 13}, d.output);
        // A stream ending on a controller byte with no operands is copied as it is.
        d = new ByteDecoder(new byte[] {(byte) 0x90, 60, (byte) 0xB1});
        assertTrue(d.decode(10));
        assertArrayEquals(new byte[] {(byte) 0x90, 60, (byte) 0xB1}, d.output);
    }

    @Test
    public void clampsANegativeVolumeToZero() {
        // 1 + 0 - 5 = -4 is clamped to 0 rather than written as a negative byte.
        ByteDecoder d = new ByteDecoder(new byte[] {(byte) 0xBF, 7, 1, 0});
        d.baseOffset = 5;
        assertTrue(d.decode(0));
        assertArrayEquals(new byte[] {(byte) 0xBF, 7, 0, 0}, d.output);
    }

    @Test
    public void refusesNoInput() {
        assertFalse(new ByteDecoder(null).decode(0));
    }
}
