/*
 * Checks CodecUtils' byte-pattern matching and its text dumps of Netty and NIO buffers. Each dump
 * line shows byte values in a chosen radix, then a ' | ' separator, then the printable characters.
 * Both dump paths must produce identical text and leave the source buffer's position untouched.
 */
package com.belnovik.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;

import static org.junit.Assert.*;

public class CodecUtilsTest
{
    private static ByteBuf bytes(int... values) {
        final ByteBuf buf = Unpooled.buffer(values.length);
        for (int value : values) buf.writeByte(value);
        return buf;
    }

    @Test
    public void matchesPatternLikeAMask() {
        final ByteBuf pattern = bytes(0x88, 0x01);
        // Every bit set in the pattern must also be set in the subject: 0xf8 & 0x88 = 0x88 and
        // 0x03 & 0x01 = 0x01, and the extra subject byte is ignored.
        assertTrue(CodecUtils.matchesPattern(bytes(0xf8, 0x03, 0x00), pattern));
        assertFalse(CodecUtils.matchesPattern(bytes(0x80, 0x03), pattern));
        assertFalse(CodecUtils.matchesPattern(bytes(0xf8, 0x02), pattern));
        final ByteBuf subject = bytes(0x00, 0x88, 0x01);
        subject.readByte();
        // Matching starts at the subject's reader index and moves neither buffer's index.
        assertTrue(CodecUtils.matchesPattern(subject, pattern));
        assertEquals(1, subject.readerIndex());
        assertEquals(0, pattern.readerIndex());
        assertTrue(CodecUtils.matchesPattern(bytes(), bytes()));
    }

    @Test
    public void dumpsPadTheShortLastLineInAnyRadix() {
        final ByteBuf buf = bytes('A', 'B', 0, 'C', 'D', 'E');
        // Non-printable bytes show as '.', and the short last line is padded so that ' | ' stays
        // in the same column.
        final String hex = "41 42 00 43 | AB.C\n44 45       | DE\n";
        assertEquals(hex, CodecUtils.formatBuffer(buf, 16, 4));
        assertEquals(0, buf.readerIndex());

        final ByteArrayOutputStream nio = new ByteArrayOutputStream();
        final ByteBuffer nioBuffer = ByteBuffer.wrap(new byte[] {'A', 'B', 0, 'C', 'D', 'E'});
        CodecUtils.printBufferHex(nioBuffer, new PrintStream(nio, true), 4);
        assertEquals(hex, nio.toString());
        assertEquals(0, nioBuffer.position());

        assertEquals("11111111 00000001 | ..\n", CodecUtils.formatBuffer(bytes(0xff, 0x01), 2, 2));
        // In radix 36, 255 = 7*36+3 gives 73 and 65 = 1*36+29 gives 1T, so two digits cover any
        // byte.
        assertEquals("73 0A 1T    | ..A\n", CodecUtils.formatBuffer(bytes(0xff, 0x0a, 0x41), 36, 4));
        // An 8-bit value reaches 255, which needs three decimal digits.
        assertEquals(3, CodecUtils.digits(8, 10));
        assertTrue(CodecUtils.isPrintable('A'));
        assertFalse(CodecUtils.isPrintable('\n'));
        assertFalse(CodecUtils.isPrintable('\ufff9'));
    }

    @Test
    public void mainDumpsOneBufferInEveryRadixFromTwoTo35() {
        final ByteArrayOutputStream seen = new ByteArrayOutputStream();
        final PrintStream out = System.out;
        System.setOut(new PrintStream(seen, true));
        try {
            CodecUtils.main();
        } finally {
            System.setOut(out);
        }
        // Headers look like "2 (nio):". The piece before the first header is empty, and the limit
        // -1 keeps any trailing empty pieces.
        final String[] dumps = seen.toString().split("\\d+ \\((nio|netty)\\):\n", -1);
        // Radixes 2 to 35 make 34 radixes, each dumped twice.
        assertEquals(1 + 2 * 34, dumps.length);
        assertTrue(seen.toString().startsWith("2 (nio):\n"));
        assertTrue(seen.toString().contains("35 (netty):\n"));
        for (int r = 2; r < 36; r++) {
            // For r = 2 these are pieces 1 and 2, just after the leading empty piece.
            final String nio = dumps[2 * r - 3], netty = dumps[2 * r - 2];
            assertEquals(nio, netty);
            final String[] lines = nio.split("\n");
            assertEquals(5, lines.length);
            assertEquals(lines[0].indexOf(" | "), lines[4].indexOf(" | "));
        }
    }
}
