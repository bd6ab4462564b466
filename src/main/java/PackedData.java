/**
 * Decodes one packed record from a byte array into fields and nested ChunkHeader, Animation,
 * Label, FontTables and Entry objects, and offers small queries over the result. read() hands the
 * array to AnimalScene's shared read cursor and pulls every value in one fixed order, so the
 * buffer layout and the order of the reads must match exactly. readString() consumes from that
 * same cursor. codeFor() and hasLargeGroup() depend on tag, code and sections, which only read()
 * fills. shuffleAndSplit() is static and works on any Entry array, like the section tables that
 * hasLargeGroup() inspects.
 */
final class PackedData {

    // Fields filled from a packed byte buffer by read()
    byte    headerFlag;
    byte    code;
    byte    tag;

    byte    level;
    byte    pairIndex;
    boolean autoStart;
    boolean hasBeta;
    boolean isFinal;
    String  title;
    String  label;
    ChunkHeader[] groups;

    boolean compact;
    byte[][] blocks;
    public byte requiredMaxStat;
    public byte[] requiredItems;
    public byte[] requiredCounts;
    public byte[] requiredStats;
    public byte[] requiredStatValues;
    FontTables[] sections;
    public byte minValue;
    public byte maxValue;
    public byte[] firstKeys;
    public byte[] secondKeys;
    public byte[] thirdKeys;
    public byte[] firstAxis;
    public byte[] secondAxis;
    public byte[] thirdAxis;
    public byte[] firstWeights;
    public byte[] secondWeights;
    public byte[] thirdWeights;
    String footer;

    public PackedData() {
    }

    /**
     * Resets AnimalScene's read position to the start of data, so each call decodes from offset 0.
     * Every value after that comes from that shared cursor in order, and nothing here checks the
     * buffer length or any leftover bytes.
     */
    public final void read(byte[] data) {
        AnimalScene.setReadBuffer(data, 0);
        headerFlag = AnimalScene.readByte();
        // The reads whose results are not stored are still required: they step over bytes that
        // this class does not keep, and dropping one would shift every later field.
        AnimalScene.readByte();
        code = AnimalScene.readByte();
        tag = AnimalScene.readByte();
        AnimalScene.readByte();
        AnimalScene.readByte();
        level = AnimalScene.readByte();
        pairIndex = AnimalScene.readByte();
        autoStart = AnimalScene.readBoolean();
        hasBeta = AnimalScene.readBoolean();
        isFinal = AnimalScene.readBoolean();
        title = readString();
        label = readString();
        // Each repeated section starts with a signed count byte, and only a count above zero
        // allocates and fills the array. A count of 0 or below (a byte of 128 or more reads as
        // negative) leaves the field unassigned: null on a fresh object, or still holding the
        // value from an earlier read() call.
        byte groupCount;
        if ((groupCount = AnimalScene.readByte()) > 0) {
            groups = new ChunkHeader[groupCount];
            for (int groupIndex = 0; groupIndex < this.groups.length; groupIndex++) {
                // For each group the layout is flags, level, one skipped byte, one skipped
                // boolean, then a slot count.
                ChunkHeader group;
                (group = new ChunkHeader()).flags = AnimalScene.readByte();
                group.level = AnimalScene.readByte();
                AnimalScene.readByte();
                AnimalScene.readBoolean();
                byte slotCount;
                if ((slotCount = AnimalScene.readByte()) > 0) {
                    group.slots = new Animation[slotCount];
                    for (int slotIndex = 0; slotIndex < group.slots.length; slotIndex++) {
                        group.slots[slotIndex] = new Animation();
                        // This label count is used without the positive check that the outer
                        // counts get. A count of 0 yields an empty array rather than null, and a
                        // negative byte makes the array creation throw NegativeArraySizeException.
                        int labelCount = AnimalScene.readByte();
                        group.slots[slotIndex].labels = new Label[labelCount];
                        for (int j = 0; j < group.slots[slotIndex].labels.length; j++) {
                            group.slots[slotIndex].labels[j] = new Label();
                            group.slots[slotIndex].labels[j].kind = AnimalScene.readByte();
                            group.slots[slotIndex].labels[j].param = AnimalScene.readByte();
                            // Each label is kind, param, then a length-prefixed string read
                            // through readString().
                            group.slots[slotIndex].labels[j].text = readString();
                        }
                    }
                }
                this.groups[groupIndex] = group;
            }
        }
        // Only a byte of exactly 1 sets compact; 0, 2 or any other value leaves it false.
        compact = AnimalScene.readByte() == 1;
        byte blockCount;
        if ((blockCount = AnimalScene.readByte()) > 0) {
            blocks = new byte[blockCount][];
            for (int k = 0; k < blocks.length; k++) {
                // Block lengths, like label counts, are not checked: 0 gives an empty block, and a
                // negative length throws on allocation.
                byte blockLength = AnimalScene.readByte();
                this.blocks[k] = new byte[blockLength];
                for (int j = 0; j < blockLength; j++) {
                    this.blocks[k][j] = AnimalScene.readByte();
                }
            }
        }
        requiredMaxStat = AnimalScene.readByte();
        byte requiredItemCount;
        // Required items arrive as interleaved pairs, item then count, so requiredItems[i] and
        // requiredCounts[i] belong together and both arrays share one length. The required stats
        // below follow the same pattern.
        if ((requiredItemCount = AnimalScene.readByte()) > 0) {
            this.requiredItems = new byte[requiredItemCount];
            this.requiredCounts = new byte[requiredItemCount];
            for (int i = 0; i < requiredItemCount; i++) {
                this.requiredItems[i] = AnimalScene.readByte();
                this.requiredCounts[i] = AnimalScene.readByte();
            }
        }
        byte requiredStatCount;
        if ((requiredStatCount = AnimalScene.readByte()) > 0) {
            this.requiredStats = new byte[requiredStatCount];
            this.requiredStatValues = new byte[requiredStatCount];
            for (int j = 0; j < requiredStatCount; j++) {
                this.requiredStats[j] = AnimalScene.readByte();
                this.requiredStatValues[j] = AnimalScene.readByte();
            }
        }
        byte count;
        if ((count = AnimalScene.readByte()) > 0) {
            this.sections = new FontTables[count];
            for (int sectionIndex = 0; sectionIndex < this.sections.length; sectionIndex++) {
                this.sections[sectionIndex] = new FontTables();
                // For each section the layout is flags, then five counted lists in this order:
                // dialogs, tables, width and kerning pairs, bitmap and offset pairs, and triggers.
                this.sections[sectionIndex].flags = AnimalScene.readByte();
                byte itemCount;
                if ((itemCount = AnimalScene.readByte()) > 0) {
                    this.sections[sectionIndex].dialogs = new Animation[itemCount];
                    for (int itemIndex = 0; itemIndex < this.sections[sectionIndex].dialogs.length; itemIndex++) {
                        this.sections[sectionIndex].dialogs[itemIndex] = new Animation();
                        // Each dialog starts with one skipped byte, then targetType, targetId,
                        // nextPhase, nextIndex, bindFocus as a boolean, and autoAdvance.
                        AnimalScene.readByte();
                        this.sections[sectionIndex].dialogs[itemIndex].targetType = AnimalScene.readByte();
                        this.sections[sectionIndex].dialogs[itemIndex].targetId = AnimalScene.readByte();
                        this.sections[sectionIndex].dialogs[itemIndex].nextPhase = AnimalScene.readByte();
                        this.sections[sectionIndex].dialogs[itemIndex].nextIndex = AnimalScene.readByte();
                        this.sections[sectionIndex].dialogs[itemIndex].bindFocus = AnimalScene.readBoolean();
                        this.sections[sectionIndex].dialogs[itemIndex].autoAdvance = AnimalScene.readByte();
                        // itemCount is reused here as this dialog's label count, which overwrites
                        // the dialog count. The enclosing loop is bounded by dialogs.length
                        // instead, so it still visits every dialog.
                        if ((itemCount = AnimalScene.readByte()) > 0) {
                            this.sections[sectionIndex].dialogs[itemIndex].labels = new Label[itemCount];
                            byte j;
                            // A byte counter is enough here because itemCount is positive and at
                            // most 127.
                            for (j = 0; j < itemCount; j++) {
                                this.sections[sectionIndex].dialogs[itemIndex].labels[j] = new Label();
                                this.sections[sectionIndex].dialogs[itemIndex].labels[j].kind = AnimalScene.readByte();
                                this.sections[sectionIndex].dialogs[itemIndex].labels[j].param = AnimalScene.readByte();
                                this.sections[sectionIndex].dialogs[itemIndex].labels[j].text = readString();
                            }
                        }
                    }
                }
                // itemCount is read afresh for the table list, so the value left over from the
                // dialog labels has no effect.
                if ((itemCount = AnimalScene.readByte()) > 0) {
                    this.sections[sectionIndex].tables = new Entry[itemCount];
                    for (int itemIndex = 0; itemIndex < this.sections[sectionIndex].tables.length; itemIndex++) {
                        this.sections[sectionIndex].tables[itemIndex] = new Entry();
                        this.sections[sectionIndex].tables[itemIndex].id = AnimalScene.readByte();
                        this.sections[sectionIndex].tables[itemIndex].prompt = readString();
                        byte rowCount;
                        if ((rowCount = AnimalScene.readByte()) > 0) {
                            this.sections[sectionIndex].tables[itemIndex].nextPhases = new byte[rowCount];
                            this.sections[sectionIndex].tables[itemIndex].nextIndices = new byte[rowCount];
                            this.sections[sectionIndex].tables[itemIndex].kinds = new byte[rowCount];
                            this.sections[sectionIndex].tables[itemIndex].statDeltas = new byte[rowCount];
                            this.sections[sectionIndex].tables[itemIndex].scores = new byte[rowCount];
                            this.sections[sectionIndex].tables[itemIndex].choices = new String[rowCount];
                            // Each row is five bytes (nextPhase, nextIndex, kind, statDelta and
                            // score) followed by a string. The six parallel arrays are indexed by
                            // row, so row 2 of a table is nextPhases[2] through choices[2].
                            for (int row = 0; row < rowCount; row++) {
                                this.sections[sectionIndex].tables[itemIndex].nextPhases[row] = AnimalScene.readByte();
                                this.sections[sectionIndex].tables[itemIndex].nextIndices[row] = AnimalScene.readByte();
                                this.sections[sectionIndex].tables[itemIndex].kinds[row] = AnimalScene.readByte();
                                this.sections[sectionIndex].tables[itemIndex].statDeltas[row] = AnimalScene.readByte();
                                this.sections[sectionIndex].tables[itemIndex].scores[row] = AnimalScene.readByte();
                                this.sections[sectionIndex].tables[itemIndex].choices[row] = readString();
                            }
                        }
                    }
                }
                // Widths and kernings arrive as interleaved pairs sharing one count, as do bitmaps
                // and offsets in the next list.
                if ((itemCount = AnimalScene.readByte()) > 0) {
                    this.sections[sectionIndex].widths = new byte[itemCount];
                    this.sections[sectionIndex].kernings = new byte[itemCount];
                    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                        this.sections[sectionIndex].widths[itemIndex] = AnimalScene.readByte();
                        this.sections[sectionIndex].kernings[itemIndex] = AnimalScene.readByte();
                    }
                }
                if ((itemCount = AnimalScene.readByte()) > 0) {
                    this.sections[sectionIndex].bitmaps = new byte[itemCount];
                    this.sections[sectionIndex].offsets = new byte[itemCount];
                    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                        this.sections[sectionIndex].bitmaps[itemIndex] = AnimalScene.readByte();
                        this.sections[sectionIndex].offsets[itemIndex] = AnimalScene.readByte();
                    }
                }
                if ((itemCount = AnimalScene.readByte()) > 0) {
                    this.sections[sectionIndex].triggers = new byte[itemCount];
                    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                        this.sections[sectionIndex].triggers[itemIndex] = AnimalScene.readByte();
                    }
                }
            }
        }
        this.minValue = AnimalScene.readByte();
        this.maxValue = AnimalScene.readByte();
        // count is reused for the three triple lists below. Each list stores interleaved triples,
        // so firstKeys[i], secondKeys[i] and thirdKeys[i] come from three consecutive bytes, and
        // the three arrays of a list always share one length.
        if ((count = AnimalScene.readByte()) > 0) {
            this.firstKeys = new byte[count];
            this.secondKeys = new byte[count];
            this.thirdKeys = new byte[count];
            for (int i = 0; i < count; i++) {
                this.firstKeys[i] = AnimalScene.readByte();
                this.secondKeys[i] = AnimalScene.readByte();
                this.thirdKeys[i] = AnimalScene.readByte();
            }
        }
        if ((count = AnimalScene.readByte()) > 0) {
            this.firstAxis = new byte[count];
            this.secondAxis = new byte[count];
            this.thirdAxis = new byte[count];
            for (int i = 0; i < count; i++) {
                this.firstAxis[i] = AnimalScene.readByte();
                this.secondAxis[i] = AnimalScene.readByte();
                this.thirdAxis[i] = AnimalScene.readByte();
            }
        }
        if ((count = AnimalScene.readByte()) > 0) {
            this.firstWeights = new byte[count];
            this.secondWeights = new byte[count];
            this.thirdWeights = new byte[count];
            for (int i = 0; i < count; i++) {
                this.firstWeights[i] = AnimalScene.readByte();
                this.secondWeights[i] = AnimalScene.readByte();
                this.thirdWeights[i] = AnimalScene.readByte();
            }
        }
        // The footer string is the last value read; any bytes after it are ignored.
        this.footer = readString();
    }

    // Reads a short length followed by that many UTF-8 bytes; null when the length is not positive
    private static String readString() {
        String string = null;
        short length;
        // The length is a signed short, so strings of up to 32767 bytes can be read. For 0 or a
        // negative length only the two length bytes are consumed and nothing more is read.
        if ((length = AnimalScene.readShort()) <= 0) {
            return null;
        }
        // For example, a length of 5 reads exactly five bytes, leaving the cursor on the next
        // field.
        byte[] bytes = new byte[length];
        AnimalScene.readBytes(bytes, 0, length);
        // The bytes are read before decoding, so even when decoding fails and null is returned,
        // the cursor has already moved past the whole string and later fields stay aligned.
        try {
            string = new String(bytes, "UTF-8");
        } catch (Exception exception) {
            string = null;
        }
        return string;
    }

    /**
     * Returns code only when area equals the stored tag, for example tag 5 and area 5; any other
     * area gives -1.
     */
    final byte codeFor(int area) {
        // tag is a signed byte widened to int, so a stored byte 0xFF equals an area of -1, not
        // 255.
        if (area == tag) {
            return code;
        }
        return -1;
    }

    /**
     * Reports whether any section with flags 0 holds 20 or more tables, the same size at which
     * shuffleAndSplit starts splitting, and returns on the first match. If read() found a section
     * count that was not positive, sections stays null and this loop throws NullPointerException.
     */
    public final boolean hasLargeGroup() {
        for (int i = 0; i < this.sections.length; i++) {
            if (this.sections[i].flags == 0 && this.sections[i].tables != null) {
                if (this.sections[i].tables.length >= 20) {
                    return true;
                }
            }
        }
        return false;
    }

    // For 20 or more entries: shuffles them and builds ten new entries linked one after another
    public static Entry[] shuffleAndSplit(Entry[] entries) {
        // A null array passes straight through as null.
        if (entries == null) {
            return null;
        }
        if (entries.length >= 20) {
            // Each pass swaps slot 0 with the index returned by GameCanvas.randomRange(0,
            // entries.length), once per entry. The swaps happen in the caller's array, so its
            // order changes even though a new array is returned.
            for (int i = 0; i < entries.length; i++) {
                int swapIndex = GameCanvas.randomRange(0, entries.length);
                Entry first = entries[0];
                entries[0] = entries[swapIndex];
                entries[swapIndex] = first;
            }
            // Only the first ten entries after the shuffle are used, so with 25 entries the other
            // 15 are left out of the result. The ids are renumbered 0 to 9 in order.
            Entry[] result = new Entry[10];
            for (int j = 0; j < result.length; j++) {
                result[j] = new Entry();
                result[j].id = ((byte) j);
                // The prompt and choice strings are shared with the source entries by reference.
                result[j].prompt = entries[j].prompt;
                // Row count comes from nextPhases of the source entry, so the source's statDeltas,
                // scores and choices must be at least that long.
                int length = entries[j].nextPhases.length;
                result[j].nextPhases = new byte[length];
                result[j].nextIndices = new byte[length];
                result[j].statDeltas = new byte[length];
                result[j].scores = new byte[length];
                result[j].kinds = new byte[length];
                result[j].choices = new String[length];
                for (int k = 0; k < length; k++) {
                    // Every row of the last entry gets nextPhases 0 and nextIndices 1; the other entries
                    // get nextPhases 1 and nextIndices j + 1, pointing to the next entry, so entry 3
                    // points to 4.
                    if (j == result.length - 1) {
                        result[j].nextPhases[k] = 0;
                        result[j].nextIndices[k] = 1;
                    } else {
                        result[j].nextPhases[k] = 1;
                        result[j].nextIndices[k] = ((byte) (j + 1));
                    }
                    // kinds is left as zeros in the new entries; only statDeltas, scores and choices
                    // are copied per row.
                    result[j].statDeltas[k] = entries[j].statDeltas[k];
                    result[j].scores[k] = entries[j].scores[k];
                    result[j].choices[k] = entries[j].choices[k];
                }
            }
            return result;
        }
        // Arrays with fewer than 20 entries come back as the same array, unshuffled.
        return entries;
    }
}
