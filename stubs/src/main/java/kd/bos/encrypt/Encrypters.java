package kd.bos.encrypt;

/**
 * Stand-in for the host platform's password decoding: plain. Passwords in the stand-in
 * configuration are stored as they are, so decoding returns its argument.
 */
public class Encrypters {
    private Encrypters() {
    }

    public static String decode(String value) {
        return value;
    }
}
