package app.trie;

/**
 * Decides which patterns found in a {@link PatternTrie} are kept.
 */
public interface WordFilter {
    /**
     * Return whether the given word is accepted.
     *
     * @param word to be checked
     * @return true, if the word is kept, false otherwise
     */
    boolean matches(String word);
}
