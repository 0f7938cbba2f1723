/*
 * Decides whether a timestamp is still fresh, and reads the single text entry of an AES-256
 * encrypted zip stream as UTF-8. Raw input is capped at 10 MiB and output at 524288 bytes. Any
 * structural or size mismatch ends in a bare IOException.
 */
package ee.elnonor.fireid;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.LocalFileHeader;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

final class Safe {
    static boolean valid(long sent, long now, boolean locked) {
        // Fresh means not locked and sent at most 119999 ms ago; a sent value later than now
        // fails.
        return !locked && sent >= 0 && now >= sent && now - sent < 120_000L;
    }
    /**
     * The caller's password array and the output buffer are zeroed in finally, even when reading
     * fails.
     */
    static String read(InputStream source, char[] password) throws IOException {
        // The buffer is one byte over 512 KiB, so filling it completely signals oversized content.
        byte[] output = new byte[524_289]; int bytes = 0;
        try (InputStream limited = new FilterInputStream(source) {
            // Both read overloads spend this budget, so neither path can pull more than 10 MiB
            // from source.
            int left = 10 * 1024 * 1024;
            @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                if (left <= 0) throw new IOException();
                int read = super.read(buffer, offset, Math.min(length, left));
                if (read > 0) left -= read; return read;
            }
            @Override public int read() throws IOException {
                if (--left < 0) throw new IOException();
                return super.read();
            }
        }; ZipInputStream zip = new ZipInputStream(limited, password)) {
            LocalFileHeader entry = zip.getNextEntry();
            // The first entry must be a non-directory .txt file, encrypted with AES at 256-bit
            // strength.
            if (entry == null || entry.isDirectory() || !entry.isEncrypted()
                    || entry.getEncryptionMethod() != EncryptionMethod.AES
                    || entry.getAesExtraDataRecord().getAesKeyStrength() != AesKeyStrength.KEY_STRENGTH_256
                    || !entry.getFileName().toLowerCase(Locale.ROOT).endsWith(".txt")) throw new IOException();
            for (int result; (result = zip.read(output, bytes, output.length - bytes)) != -1; ) {
                // Filling the buffer or an interrupt on this thread aborts the read.
                bytes += result; if (bytes >= output.length || Thread.currentThread().isInterrupted()) throw new IOException();
            }
            // A second entry is rejected, so the archive must hold exactly one file.
            if (zip.getNextEntry() != null) throw new IOException();
            return new String(output, 0, bytes, "UTF-8");
        } finally { Arrays.fill(password, '\0'); Arrays.fill(output, (byte) 0); }
    }
}
