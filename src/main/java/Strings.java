/**
 * The game's text table, read by index (1 to 41). Its texts are not part of this project: every
 * entry is a blank placeholder.
 */
final class Strings {
    static final String[] texts = {
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    };
}
