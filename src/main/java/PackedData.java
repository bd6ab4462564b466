final class PackedData {

    // Fields filled from a packed byte buffer by read()
    byte    headerFlag;
    byte    code;
    byte    tag;

    byte    sizeA;
    byte    sizeB;
    boolean hasAlpha;
    boolean hasBeta;
    boolean hasGamma;
    String  title;
    String  label;
    ChunkHeader[] groups;

    boolean compact;
    byte[][] blocks;
    public byte checksum;
    public byte[] keys;
    public byte[] values;
    public byte[] offsets;
    public byte[] sizes;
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

    public final void read(byte[] data) {
        // Resets the shared read position to the start of data; read() assumes nothing else moves
        // that cursor while it runs.
        AnimalScene.setReadBuffer(data, 0);
        headerFlag = AnimalScene.readByte();
        AnimalScene.readByte();
        // Reads proceed strictly in buffer order, so every discarded readByte/readBoolean must
        // stay; dropping one shifts all later fields.
        code = AnimalScene.readByte();
        tag = AnimalScene.readByte();
        AnimalScene.readByte();
        AnimalScene.readByte();
        sizeA = AnimalScene.readByte();
        sizeB = AnimalScene.readByte();
        hasAlpha = AnimalScene.readBoolean();
        hasBeta = AnimalScene.readBoolean();
        hasGamma = AnimalScene.readBoolean();
        title = readString();
        label = readString();
        byte groupCount;
        // Counts are signed bytes, so a count byte of 0x80 or above reads as negative and, like
        // zero, leaves the array null rather than empty.
        if ((groupCount = AnimalScene.readByte()) > 0) {
            groups = new ChunkHeader[groupCount];
            for (int groupIndex = 0; groupIndex < this.groups.length; groupIndex++) {
                ChunkHeader obj;
                (obj = new ChunkHeader()).flags = AnimalScene.readByte();
                obj.level = AnimalScene.readByte();
                AnimalScene.readByte();
                AnimalScene.readBoolean();
                byte slotCount;
                if ((slotCount = AnimalScene.readByte()) > 0) {
                    obj.slots = new Animation[slotCount];
                    for (int slotIndex = 0; slotIndex < obj.slots.length; slotIndex++) {
                        obj.slots[slotIndex] = new Animation();
                        // Unlike the other counts, this one is not checked for > 0, so a negative
                        // byte here makes the array allocation throw NegativeArraySizeException.
                        int labelCount = AnimalScene.readByte();
                        obj.slots[slotIndex].labels = new Label[labelCount];
                        for (int j = 0; j < obj.slots[slotIndex].labels.length; j++) {
                            obj.slots[slotIndex].labels[j] = new Label();
                            obj.slots[slotIndex].labels[j].kind = AnimalScene.readByte();
                            obj.slots[slotIndex].labels[j].param = AnimalScene.readByte();
                            obj.slots[slotIndex].labels[j].text = readString();
                        }
                    }
                }
                this.groups[groupIndex] = obj;
            }
        }
        // Only the exact byte value 1 sets compact; any other value, including 2 or -1, reads as
        // false.
        compact = AnimalScene.readByte() == 1;
        byte blockCount;
        if ((blockCount = AnimalScene.readByte()) > 0) {
            blocks = new byte[blockCount][];
            for (int k = 0; k < blocks.length; k++) {
                // A block length above 127 reads as negative and throws when the array is
                // allocated, since it is not guarded.
                byte blockLength = AnimalScene.readByte();
                this.blocks[k] = new byte[blockLength];
                for (int j = 0; j < blockLength; j++) {
                    this.blocks[k][j] = AnimalScene.readByte();
                }
            }
        }
        checksum = AnimalScene.readByte();
        byte pairCount;
        if ((pairCount = AnimalScene.readByte()) > 0) {
            this.keys = new byte[pairCount];
            this.values = new byte[pairCount];
            for (int l = 0; l < pairCount; l++) {
                this.keys[l] = AnimalScene.readByte();
                this.values[l] = AnimalScene.readByte();
            }
        }
        byte offsetCount;
        if ((offsetCount = AnimalScene.readByte()) > 0) {
            this.offsets = new byte[offsetCount];
            this.sizes = new byte[offsetCount];
            for (int j = 0; j < offsetCount; j++) {
                this.offsets[j] = AnimalScene.readByte();
                this.sizes[j] = AnimalScene.readByte();
            }
        }
        byte count;
        if ((count = AnimalScene.readByte()) > 0) {
            this.sections = new FontTables[count];
            for (int i1 = 0; i1 < this.sections.length; i1++) {
                this.sections[i1] = new FontTables();
                this.sections[i1].flags = AnimalScene.readByte();
                byte itemCount;
                if ((itemCount = AnimalScene.readByte()) > 0) {
                    this.sections[i1].entries = new Animation[itemCount];
                    for (int i2 = 0; i2 < this.sections[i1].entries.length; i2++) {
                        this.sections[i1].entries[i2] = new Animation();
                        AnimalScene.readByte();
                        this.sections[i1].entries[i2].targetType = AnimalScene.readByte();
                        this.sections[i1].entries[i2].targetId = AnimalScene.readByte();
                        this.sections[i1].entries[i2].nextPhase = AnimalScene.readByte();
                        this.sections[i1].entries[i2].nextIndex = AnimalScene.readByte();
                        this.sections[i1].entries[i2].bindOverlay = AnimalScene.readBoolean();
                        this.sections[i1].entries[i2].autoAdvance = AnimalScene.readByte();
                        // Reuses itemCount for the label count; the outer loop is bounded by
                        // entries.length, not itemCount, so overwriting it here does not cut that
                        // loop short.
                        if ((itemCount = AnimalScene.readByte()) > 0) {
                            this.sections[i1].entries[i2].labels = new Label[itemCount];
                            byte j;
                            // j is a byte, but it stays below itemCount, which is at most 127, so
                            // it never wraps.
                            for (j = 0; j < itemCount; j++) {
                                this.sections[i1].entries[i2].labels[j] = new Label();
                                this.sections[i1].entries[i2].labels[j].kind = AnimalScene.readByte();
                                this.sections[i1].entries[i2].labels[j].param = AnimalScene.readByte();
                                this.sections[i1].entries[i2].labels[j].text = readString();
                            }
                        }
                    }
                }
                // These four trailing lists are read for every section even when the entries list
                // above was empty.
                if ((itemCount = AnimalScene.readByte()) > 0) {
                    this.sections[i1].tables = new Entry[itemCount];
                    for (int i2 = 0; i2 < this.sections[i1].tables.length; i2++) {
                        this.sections[i1].tables[i2] = new Entry();
                        this.sections[i1].tables[i2].id = AnimalScene.readByte();
                        this.sections[i1].tables[i2].prompt = readString();
                        byte rowCount;
                        if ((rowCount = AnimalScene.readByte()) > 0) {
                            this.sections[i1].tables[i2].nextPhases = new byte[rowCount];
                            this.sections[i1].tables[i2].nextIndices = new byte[rowCount];
                            this.sections[i1].tables[i2].kinds = new byte[rowCount];
                            this.sections[i1].tables[i2].statDeltas = new byte[rowCount];
                            this.sections[i1].tables[i2].scores = new byte[rowCount];
                            this.sections[i1].tables[i2].choices = new String[rowCount];
                            for (int k1 = 0; k1 < rowCount; k1++) {
                                this.sections[i1].tables[i2].nextPhases[k1] = AnimalScene.readByte();
                                this.sections[i1].tables[i2].nextIndices[k1] = AnimalScene.readByte();
                                this.sections[i1].tables[i2].kinds[k1] = AnimalScene.readByte();
                                this.sections[i1].tables[i2].statDeltas[k1] = AnimalScene.readByte();
                                this.sections[i1].tables[i2].scores[k1] = AnimalScene.readByte();
                                this.sections[i1].tables[i2].choices[k1] = readString();
                            }
                        }
                    }
                }
                if ((itemCount = AnimalScene.readByte()) > 0) {
                    this.sections[i1].widths = new byte[itemCount];
                    this.sections[i1].kernings = new byte[itemCount];
                    for (int i2 = 0; i2 < itemCount; i2++) {
                        this.sections[i1].widths[i2] = AnimalScene.readByte();
                        this.sections[i1].kernings[i2] = AnimalScene.readByte();
                    }
                }
                if ((itemCount = AnimalScene.readByte()) > 0) {
                    this.sections[i1].bitmaps = new byte[itemCount];
                    this.sections[i1].offsets = new byte[itemCount];
                    for (int i2 = 0; i2 < itemCount; i2++) {
                        this.sections[i1].bitmaps[i2] = AnimalScene.readByte();
                        this.sections[i1].offsets[i2] = AnimalScene.readByte();
                    }
                }
                if ((itemCount = AnimalScene.readByte()) > 0) {
                    this.sections[i1].extras = new byte[itemCount];
                    for (int i2 = 0; i2 < itemCount; i2++) {
                        this.sections[i1].extras[i2] = AnimalScene.readByte();
                    }
                }
            }
        }
        this.minValue = AnimalScene.readByte();
        this.maxValue = AnimalScene.readByte();
        // count is reused for three parallel triples; each block reads one byte from each of three
        // arrays per index, so the arrays always share a length.
        if ((count = AnimalScene.readByte()) > 0) {
            this.firstKeys = new byte[count];
            this.secondKeys = new byte[count];
            this.thirdKeys = new byte[count];
            for (int i1 = 0; i1 < count; i1++) {
                this.firstKeys[i1] = AnimalScene.readByte();
                this.secondKeys[i1] = AnimalScene.readByte();
                this.thirdKeys[i1] = AnimalScene.readByte();
            }
        }
        if ((count = AnimalScene.readByte()) > 0) {
            this.firstAxis = new byte[count];
            this.secondAxis = new byte[count];
            this.thirdAxis = new byte[count];
            for (int i1 = 0; i1 < count; i1++) {
                this.firstAxis[i1] = AnimalScene.readByte();
                this.secondAxis[i1] = AnimalScene.readByte();
                this.thirdAxis[i1] = AnimalScene.readByte();
            }
        }
        if ((count = AnimalScene.readByte()) > 0) {
            this.firstWeights = new byte[count];
            this.secondWeights = new byte[count];
            this.thirdWeights = new byte[count];
            for (int i1 = 0; i1 < count; i1++) {
                this.firstWeights[i1] = AnimalScene.readByte();
                this.secondWeights[i1] = AnimalScene.readByte();
                this.thirdWeights[i1] = AnimalScene.readByte();
            }
        }
        this.footer = readString();
    }

    // Reads a short length followed by that many UTF-8 bytes; null when the length is not positive
    private static String readString() {
        String string = null;
        short length;
        // A zero or negative length consumes no payload, so only the two length bytes are skipped.
        if ((length = AnimalScene.readShort()) <= 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        AnimalScene.readBytes(bytes, 0, length);
        try {
            string = new String(bytes, "UTF-8");
        } catch (Exception exception) {
            string = null;
        }
        return string;
    }

    /**
     * Returns code only when customId equals the stored tag, for example tag 5 and customId 5; any
     * other id gives -1.
     */
    final byte codeFor(int customId) {
        if (customId == tag) {
            return code;
        }
        return -1;
    }

    /**
     * Throws NullPointerException if read() found no sections, because sections is left null when
     * its count is not positive.
     */
    public final boolean hasLargeGroup() {
        for (int i = 0; i < this.sections.length; i++) {
            // Only sections with flags equal to 0 count; 20 matches the threshold in
            // shuffleAndSplit.
            if (this.sections[i].flags == 0 && this.sections[i].tables != null) {
                if (this.sections[i].tables.length >= 20) {
                    return true;
                }
            }
        }
        return false;
    }

    // For 20 or more entries: shuffles them and builds ten new entries linked one after another
    public static Entry[] shuffleAndSplit(Entry[] combatData) {
        if (combatData == null) {
            return null;
        }
        if (combatData.length >= 20) {
            // Each pass swaps slot 0 with a random slot, so the shuffle always moves items through
            // index 0 and runs once per element.
            for (int i = 0; i < combatData.length; i++) {
                int swapIndex = GameCanvas.randomRange(0, combatData.length);
                Entry first = combatData[0];
                combatData[0] = combatData[swapIndex];
                combatData[swapIndex] = first;
            }
            // Only the first ten shuffled entries are used; the remaining ones are dropped from
            // the result.
            Entry[] array = new Entry[10];
            for (int j = 0; j < array.length; j++) {
                array[j] = new Entry();
                array[j].id = ((byte) j);
                array[j].prompt = combatData[j].prompt;
                // Row count comes from nextPhases of the source entry, so the source's statDeltas,
                // scores and choices must be at least that long.
                int length = combatData[j].nextPhases.length;
                array[j].nextPhases = new byte[length];
                array[j].nextIndices = new byte[length];
                array[j].statDeltas = new byte[length];
                array[j].scores = new byte[length];
                array[j].kinds = new byte[length];
                array[j].choices = new String[length];
                for (int k = 0; k < length; k++) {
                    // Every row of the last entry gets nextPhases 0 and nextIndices 1; the other entries
                    // get nextPhases 1 and nextIndices j + 1, pointing to the next entry, so entry 3
                    // points to 4.
                    if (j == array.length - 1) {
                        array[j].nextPhases[k] = 0;
                        array[j].nextIndices[k] = 1;
                    } else {
                        array[j].nextPhases[k] = 1;
                        array[j].nextIndices[k] = ((byte) (j + 1));
                    }
                    // kinds is left as zeros in the new entries; only statDeltas, scores and choices
                    // are copied per row.
                    array[j].statDeltas[k] = combatData[j].statDeltas[k];
                    array[j].scores[k] = combatData[j].scores[k];
                    array[j].choices[k] = combatData[j].choices[k];
                }
            }
            return array;
        }
        return combatData;
    }
}
