/*
 * Checks a user-entered value against its input type; any unknown type fails.
 */
package ee.elnonor.fireid;

final class Input {
  static boolean valid(String type, String value) {
    return type.equals("digits") || type.equals("match") ? value.matches("[0-9]{1,32}") :
        (type.equals("private") || type.equals("text")) && !value.trim().isEmpty() && value.length() <= 1024;
  }
}
