/**
 * One choice screen of a section: a prompt and its choices, each with the phase and index it leads
 * to, its score, group value change and kind.
 */
final class Entry {
    byte id;
    String prompt;
    String[] choices;
    /**
     * The choice arrays run parallel, indexed by choice.
     */
    byte[] nextPhases;
    byte[] nextIndices;
    byte[] scores;
    byte[] statDeltas;
    byte[] kinds;
}
