/**
 * Groups a flags byte and a level with an array of Animation slots.
 */
final class ChunkHeader {
	byte		flags;
	byte		level;
	Animation[]	slots;
}
