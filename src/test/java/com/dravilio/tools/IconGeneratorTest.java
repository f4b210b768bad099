/*
 * Runs IconGenerator into a temporary folder, then parses the ICO header and directory to confirm
 * seven images, the largest stored as PNG data, plus a separate PNG file.
 */
package com.dravilio.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IconGeneratorTest {

    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};

    @Test
    void writesTheSevenSizeIconAndThePng(@TempDir Path dir) throws Exception {
        Path ico = dir.resolve("out/icon.ico");
        Path png = dir.resolve("icon.png");
        IconGenerator.main(new String[] {ico.toString(), png.toString()});

        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(ico)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, b.getShort(2));
        assertEquals(7, b.getShort(4));
        // The last entry, 256 px, is stored as a PNG at the offset its entry gives.
        int last = 6 + 16 * 6;
        // A width byte of 0 stands for 256 px in an ICO entry.
        assertEquals(0, b.get(last));
        byte[] frame = Arrays.copyOfRange(b.array(), b.getInt(last + 12), b.getInt(last + 12) + 8);
        assertArrayEquals(PNG, frame);
        // Offset (at +12) plus size (at +8) of the last image equals the file length, so its data
        // ends the file.
        assertEquals(b.capacity(), b.getInt(last + 12) + b.getInt(last + 8));

        assertArrayEquals(PNG, Arrays.copyOf(Files.readAllBytes(png), 8));
    }
}
