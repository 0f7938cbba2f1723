/*
 * Creates and checks 24-digit recovery codes written as six groups of four, and checks labels.
 */
package ee.elnonor.fireid;

import java.security.SecureRandom;

final class Recovery {
    static String generate() {
        SecureRandom random = new SecureRandom();
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < 24; ++i) { if (i > 0 && i % 4 == 0) value.append('-'); value.append(random.nextInt(10)); }
        return value.toString();
    }
    static String digits(String value) {
        // Accepts 24 bare digits, or six groups of four joined by single spaces or dashes, and
        // returns the 24 digits.
        if (!value.matches("[0-9]{24}|[0-9]{4}([ -][0-9]{4}){5}")) throw new IllegalArgumentException("Нужно 6 групп по 4 цифры");
        return value.replace("-", "").replace(" ", "");
    }
    static boolean valid(String label) { return label.matches("[a-zA-Z]{4,20}"); }
}
