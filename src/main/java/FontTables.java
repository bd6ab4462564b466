// class FontTables
final class FontTables
{
    byte      flags;
    Animation []dialogs;
    Entry []tables;
    /**
     * Java bytes are signed, so stored values above 127 read back negative unless masked with
     * 0xff.
     */
    byte      widths[], kernings[], bitmaps[], offsets[], triggers[];

}
