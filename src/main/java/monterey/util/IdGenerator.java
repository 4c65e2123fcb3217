/*
 * Makes random ids from lowercase letters and digits, using SecureRandom.
 */
package monterey.util;

import java.security.SecureRandom;

public class IdGenerator {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String makeRandomId(int length) {
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(36) gives each of the 36 characters an equal chance, so length 8 allows 36^8
            // different ids.
            result.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return result.toString();
    }
}
