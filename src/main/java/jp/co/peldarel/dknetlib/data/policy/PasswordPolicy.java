package jp.co.peldarel.dknetlib.data.policy;

/**
 * Password rules: the outcome of a check, and the character classes a password must contain.
 */
public final class PasswordPolicy {

    public enum Result {
        VALID,
        INVALID_LENGTH,
        MISSING_UPPERCASE,
        MISSING_LOWERCASE,
        MISSING_DECIMAL
    }

    public enum CharacterType {
        UPPERCASE_LETTERS,
        LOWERCASE_LETTERS,
        DECIMAL
    }

    /**
     * True if the string holds at least one character of the type (ASCII A-Z, a-z or 0-9).
     */
    public static boolean contains(CharacterType type, String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (type) {
                case UPPERCASE_LETTERS:
                    if (c >= 'A' && c <= 'Z') return true;
                    break;
                case LOWERCASE_LETTERS:
                    if (c >= 'a' && c <= 'z') return true;
                    break;
                case DECIMAL:
                    if (c >= '0' && c <= '9') return true;
                    break;
            }
        }
        return false;
    }

    private PasswordPolicy() {
    }
}
