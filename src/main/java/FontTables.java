// class FontTables
final class FontTables
{
    /**
     * Package-private fields, read directly by classes in the same package.
     */
    byte      flags;
    Animation []entries;
    Entry []tables;
    byte      widths[], kernings[], bitmaps[], offsets[], extras[];

}
