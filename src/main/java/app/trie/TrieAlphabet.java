package app.trie;

/**
 * Defines the set of letters walked when collecting patterns from a
 * {@link PatternTrie}. Letters are addressed by their ordinal position
 * within this alphabet.
 */
public interface TrieAlphabet {
    /**
     * Return logical size of the alphabet.
     *
     * @return number of used letters.
     */
    int getLength();

    /**
     * Return letter index (as used by the trie) located at specified ordinal position.
     *
     * @param ordinal of the letter (ranks 0..(getLength()-1)
     * @return letter index in the trie
     */
    int letterAt(int ordinal);

    /**
     * Return bit mask of ordinals of the letters that may follow the letter
     * located at given ordinal position.
     *
     * @param ordinal of the letter (ranks 0..(getLength()-1)
     * @return mask of ordinals allowed after the letter at given ordinal rank.
     */
    int bitMaskOf(int ordinal);
}
