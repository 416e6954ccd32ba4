package eu.zennelia.utils;

import java.util.Random;

/**
 * Random strings, e.g. for request ids.
 */
public class RandomStringUtils {

    private static final String ALPHANUMERIC =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final Random random = new Random();

    /**
     * Returns count characters drawn from A-Z, a-z and 0-9. A count of 0 or less gives "".
     */
    public static String randomAlphanumeric(int count) {
        StringBuilder sb = new StringBuilder(Math.max(count, 0));
        for (int i = 0; i < count; i++) {
            sb.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }
}
