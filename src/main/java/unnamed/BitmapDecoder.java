/*
 * Unpacks a square image whose first byte holds a 5-bit side length. Each later byte carries two
 * pixels as 4-bit halves, a 3-bit color above a 1-bit flag. decodeColors and decodeBits walk rows
 * then columns and return a size*size array. Loop counters and cursors are static fields that each
 * call overwrites.
 */
package unnamed;

public final class BitmapDecoder {

    private static int pos = 0;
    private static int y = 0;
    private static int x = 0;

    private static int size = 0;

    private static byte[] colors = null;
    private static byte[] bits = null;

    // header byte: upper 3 bits hold the color bits, lower 5 bits the size
    public static int readColorBits(final byte[] image) {
        return (image[0] >> 5) & 0x07;
    }

    public static int readSize(final byte[] image) {
        return image[0] & 0x1F;
    }

    // two pixels are packed per byte after the header
    private static byte readColor(final byte[] image, final int row, final int column) {
        size = readSize(image);
        pos = 1;
        // The pixel index is row*size+column. For example, size 4, row 1, column 3 gives index 7,
        // so pos = 1 + 3 = 4, and the odd index selects the low half.
        pos += ((row * size) + column) / 2;
        if ((((row * size) + column) & 0x1) == 0) {
            // Even indexes take bits 5 to 7 of the byte, odd ones bits 1 to 3.
            return (byte) ((image[pos] >> 5) & 0x07);
        } else {
            return (byte) ((image[pos] >> 1) & 0x07);
        }
    }

    public static byte[] decodeColors(final byte[] image) {
        size = readSize(image);
        colors = null;
        colors = new byte[size * size];
        y = 0;
        while (y < size) {
            x = 0;
            while (x < size) {
                colors[(y * size) + x] = readColor(image, y, x);
                x++;
            }
            y++;
        }
        return colors;
    }

    private static byte readBit(final byte[] image, final int row, final int column) {
        size = readSize(image);
        pos = 1;
        pos += ((row * size) + column) / 2;
        if ((((row * size) + column) & 0x1) == 0) {
            // Bit 4 for even indexes and bit 0 for odd ones, the lowest bit of each half.
            return (byte) ((image[pos] >> 4) & 0x01);
        } else {
            return (byte) (image[pos] & 0x01);
        }
    }

    public static byte[] decodeBits(final byte[] image) {
        size = readSize(image);
        bits = null;
        bits = new byte[size * size];
        y = 0;
        while (y < size) {
            x = 0;
            while (x < size) {
                bits[(y * size) + x] = readBit(image, y, x);
                x++;
            }
            y++;
        }
        return bits;
    }

}
