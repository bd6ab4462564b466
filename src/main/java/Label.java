/**
 * One line of a dialog: kind 0 narration, 1 speaker, 2 full screen; param is the panel frame
 * offset.
 */
final class Label {
    byte kind;
    /**
     * A byte, so the offset stays within -128 to 127.
     */
    byte param;
    String text;
}
