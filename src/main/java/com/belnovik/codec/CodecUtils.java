package com.belnovik.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;
import io.netty.util.CharsetUtil;

import java.io.PrintStream;
import java.nio.ByteBuffer;

/**
 * Matching and debug printing helpers for NIO and Netty buffers.
 */
public final class CodecUtils
{
    private CodecUtils() { }

    /** Check if the bits in the subject all match (AND) those in the pattern,
     * the way a mask would. Thus if the pattern is <code>ff</code> then
     * all bits need to be set in the subject byte to match the pattern.
     * If the pattern is `88`, (which is a bit mask with hex bit `8`, set).
     * In this case all bits not from the pattern can be ignored. Only the bits
     * that are set in the pattern need to be checked. If those are present in
     * the subject then it's a match.
     * The subject may be longer but only as many bytes as the pattern has readable are checked.
     * @return true if all bits of the pattern match.
     */
    public static boolean matchesPattern(ByteBuf subject, ByteBuf pattern) {
        // Absolute reads, so neither reader index moves. An empty pattern always matches.
        final int patternIndex = pattern.readerIndex();
        final int subjectIndex = subject.readerIndex();
        final int readable = pattern.readableBytes();
        for (int i = 0; i < readable; i++) {
            byte matchByte = pattern.getByte(patternIndex + i);
            // Both bytes widen with the same sign extension, so the mask test still holds. Pattern
            // 0x88 matches 0xF8, since 0xF8 & 0x88 = 0x88, but not 0x80.
            if ((subject.getByte(subjectIndex + i) & matchByte) != matchByte) return false;
        }
        return true;
    }

    /**
     * Format the given buffer into a readable string. Handy for debugging.
     */
    public static String formatBuffer(ByteBuf buffer, int radix, int bytesPerLine)
    {
        ByteBuf outBuffer = Unpooled.buffer(256);
        try {
            PrintStream out = new PrintStream(new ByteBufOutputStream(outBuffer));
            printBuffer(buffer, out, radix, bytesPerLine);
            return outBuffer.toString(CharsetUtil.UTF_8);
        }
        finally {
            // Released in finally, after the string is decoded, so it is freed even if printing
            // throws.
            outBuffer.release();
        }
    }

    /**
     * Prints out a buffer content nicely in hex. Handy for debugging.
     */
    public static void printBufferHex(ByteBuffer buffer) {
        printBuffer(buffer, System.out, 16, 16);
    }

    /**
     * Prints out a buffer content nicely withs bytesPerLine.
     */
    public static void printBufferHex(ByteBuffer buffer, int bytesPerLine) {
        printBuffer(buffer, System.out, 16, bytesPerLine);
    }

    /**
     * Prints out a buffer content nicely in hex. Handy for debugging.
     */
    public static void printBufferHex(ByteBuffer buffer, PrintStream out) {
        printBuffer(buffer, out, 16, 16);
    }

    /**
     * Prints out a buffer content nicely withs bytesPerLine.
     */
    public static void printBufferHex(ByteBuffer buffer, PrintStream out, int bytesPerLine) {
        printBuffer(buffer, out, 16, bytesPerLine);
    }

    public static void printBuffer(ByteBuffer buffer, int radix, int bytesPerLine) {
        printBuffer(buffer, System.out, radix, bytesPerLine);
    }

    public static void printBuffer(ByteBuffer buffer, PrintStream out, int radix, int bytesPerLine) {

        // Width of one byte in this radix: 16 gives 2, 10 gives 3, 2 gives 8.
        final int digits = digits(Byte.SIZE, radix);
        String chars = "";
        for (int i = 0; i < buffer.remaining(); i++) {
            // An absolute get keeps the position, so the buffer can be printed again. A negative
            // byte sign-extends into the char.
            final char b = (char) buffer.get(buffer.position() + i);
            chars += isPrintable(b) ? b : '.';
            // Masking with 0xff undoes the sign extension, so 0x80 prints as 80.
            String curByte = Integer.toString(0xff & b, radix);
            while (curByte.length() < digits) curByte = "0" + curByte;
            out.print(curByte.toUpperCase());
            // A line ends after bytesPerLine bytes or at the last byte. An empty buffer prints
            // nothing.
            if ((i + 1) % bytesPerLine == 0 || i + 1 == buffer.remaining()) {
                // A short last line is padded so its " | " column lines up with the full lines.
                if ((i + 1) % bytesPerLine != 0) fillEndLine(out, i, bytesPerLine, digits);
                out.printf(" | %s\n", chars);
                chars = "";
            } else out.print(' ');
        }
    }

    /**
     * Prints out a buffer content nicely in hex. Handy for debugging.
     */
    public static void printBufferHex(ByteBuf buffer) {
        printBuffer(buffer, System.out, 16, 16);
    }

    /**
     * Prints out a buffer content nicely withs bytesPerLine.
     */
    public static void printBufferHex(ByteBuf buffer, int bytesPerLine) {
        printBuffer(buffer, System.out, 16, bytesPerLine);
    }

    /**
     * Prints out a buffer content nicely in hex. Handy for debugging.
     */
    public static void printBufferHex(ByteBuf buffer, PrintStream out) {
        printBuffer(buffer, out, 16, 16);
    }

    /**
     * Prints out a buffer content nicely withs bytesPerLine.
     */
    public static void printBufferHex(ByteBuf buffer, PrintStream out, int bytesPerLine) {
        printBuffer(buffer, out, 16, bytesPerLine);
    }

    public static void printBuffer(ByteBuf buffer, int radix, int bytesPerLine) {
        printBuffer(buffer, System.out, radix, bytesPerLine);
    }

    public static void printBuffer(ByteBuf buffer, PrintStream out, int radix, int bytesPerLine) {

        final int digits = digits(Byte.SIZE, radix);
        String chars = "";
        for (int i = 0; i < buffer.readableBytes(); i++) {
            final char b = (char) buffer.getByte(buffer.readerIndex() + i);
            chars += isPrintable(b) ? b : '.';
            String curByte = Integer.toString(0xff & b, radix);
            while (curByte.length() < digits) curByte = "0" + curByte;
            out.print(curByte.toUpperCase());
            if ((i + 1) % bytesPerLine == 0 || i + 1 == buffer.readableBytes()) {
                if ((i + 1) % bytesPerLine != 0) fillEndLine(out, i, bytesPerLine, digits);
                out.printf(" | %s\n", chars);
                chars = "";
            } else out.print(' ');
        }
    }

    /**
     * Prints digits spaces plus one separator per missing byte. With 16 per line and 69 bytes, 69
     * % 16 = 5, so 11 slots of 3 spaces: 10 + 4 + 33 = 47 columns, as on a full line.
     */
    private static void fillEndLine(PrintStream out, int index, int bytesPerLine, int digits) {
        for (int
             i = bytesPerLine - (index + 1) % bytesPerLine;
             i-- > 0;
             out.print(' '))
            for (int d = 0;
                 d < digits;
                 d++)
                out.print(' ');
    }

    /**
     * Digits for the largest value of the given bits, e.g. ceil(8 * ln 2 / ln 10) = ceil(2.41) =
     * 3.
     */
    public static int digits(int bits, int radix) {
        return (int) Math.round(Math.ceil(bits * Math.log(2) / Math.log(radix)));
    }

    /**
     * ISO controls, U+FFFF, chars in no Unicode block and the Specials block print as dots.
     */
    public static boolean isPrintable(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return ! Character.isISOControl(c)
                && c != '\uffff'
                && block != null
                && block != Character.UnicodeBlock.SPECIALS
                ;
    }

    public static void main(String...args) {

        // 69 = 4 * 16 + 5, so the last line of each dump is short.
        final int bytes = 69;

        final ByteBuffer nioBuffer = ByteBuffer.allocate(bytes);
        final ByteBuf nettyBuffer = Unpooled.buffer(bytes, bytes);
        for (int i = 0; i < bytes; i++) {
            byte value = (byte) (255 * Math.random());
            nioBuffer.put(value);
            nettyBuffer.writeByte(value);
        }
        // The NIO buffer must be flipped before reading, while the Netty writer index already
        // bounds its content.
        nioBuffer.flip();
        for (int r = 2; r < 36; r++) {
            System.out.print(r + " (nio):\n");
            printBuffer(nioBuffer, System.out, r, 16);
            System.out.print(r + " (netty):\n");
            printBuffer(nettyBuffer, System.out, r, 16);
        }
    }
}
