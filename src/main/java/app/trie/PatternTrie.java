package app.trie;

import java.util.LinkedHashMap;

/**
 * In-memory prefix tree (trie) over the letters A-Z whose nodes carry
 * left and right hyphen flags.
 * <p>
 * Supports checking whether a word is stored in the trie and collecting
 * the stored words (patterns) reachable through a given alphabet.
 * A 'Q' in a word is always followed by a 'U' that has no node of its own.
 */
public class PatternTrie implements WordFilter {

    /**
     * Default converter to get letter back from index into
     * trie alphabet.
     *
     * @param index of letter to obtain
     * @return upper case letter
     */
    public static char toLetter(int index) {
        // Index 0 maps to 'A', so index 16 is 'Q', the letter that the walkers below treat
        // specially.
        return (char) ('A' + index);
    }

    /**
     * Default converter to get letter index from required character.
     * Currently limited to a-z and A-Z.
     *
     * @param c character to locate
     * @return index of letter or -1 if not found/allowed.
     */
    public static int toIndex(char c) {
        // Lower and upper case map to the same index 0..25, so lookups ignore case.
        if (('a' <= c) && (c <= 'z')) {
            return (c - 'a');
        } else if (('A' <= c) && (c <= 'Z')) {
            return (c - 'A');
        } else {
            return -1;
        }
    }

    /**
     * Root node for regular strings.
     */
    protected final RootNode defaultRoot = new RootNode();

    /**
     * Root node for patterns with just left hyphen.
     */
    protected final RootNode leftRoot = new RootNode(1 << 30);

    /**
     * Root node for patterns with just right hyphen.
     */
    protected final RootNode rightRoot = new RootNode(1 << 29);

    /**
     * Root node for patterns with both a left and right hyphen.
     */
    protected final RootNode bothRoot = new RootNode((1 << 30) + (1 << 29));

    /**
     * Root node the lookups start from.
     */
    protected TrieNode root;

    /**
     * Constructor creates empty prefix tree.
     */
    public PatternTrie() {
        // Starts at the empty default root, so on an empty trie findPatterns returns an empty map
        // and matches returns false for every word.
        this.root = defaultRoot;
    }

    /**
     * Collect all required data in trie from specified position.
     *
     * @param alphabet  of characters available in trie
     * @param filter    used to 'filter' inappropriate words (or null for no filtering)
     * @param node      from which we are currently processing
     * @param index     ordinal of the letter leading to the node
     * @param unvisited unvisited bit-flags for letters
     * @param collected letters of the current path
     * @param results   map of constructed results so far
     */
    private void collect(TrieAlphabet alphabet, WordFilter filter, TrieNode node, int index,
                         int unvisited, StringBuilder collected, LinkedHashMap<String, Match> results) {
        // A node carrying a hyphen flag ends a stored pattern.
        if (node.hasPattern()) {
            String sequence = new String(collected);
            // unvisited still has the current ordinal set, because the caller clears only the
            // parent's, so OR-ing 1 << index marks it as used. Because ~ inverts the whole int,
            // bits above the alphabet length come out set too. For example, with 3 letters and
            // path ordinals 0 then 2, unvisited is 0b110 and the chain is ...11111101.
            int bitChain = (~unvisited) | (1 << index);
            if (filter == null) {
                results.put(sequence, new Match(sequence, bitChain));
            } else {
                if (filter.matches(sequence)) {
                    results.put(sequence, new Match(sequence, bitChain));
                }
            }
        }

        // a terminal node has no children, so we can exit.
        if (node.isTerminal()) {
            return;
        }

        // "Branches" are found as intersection of Available "Branch mask" and "Unvisited mask"
        int nextVisited = unvisited & ~(1 << index);
        // Branch masks work on ordinals, while node flags below work on letter indices, so a step
        // needs both.
        int branches = nextVisited & alphabet.bitMaskOf(index);
        if (branches != 0) {
            // Try available branches in alphabet order
            for (int i = 0; i < alphabet.getLength(); i++) {
                int branchFlag = (1 << i);
                if ((branches == 0) || ((branchFlag & branches) == 0)) {
                    continue; // not available or already walked
                }

                int letter = alphabet.letterAt(i);
                // once valid next branch index is located, check if its letter is present in node flags
                if ((node.flags & (1 << letter)) != 0) {
                    collected.append(toLetter(letter));
                    // The stored 'U' has no node of its own, so two characters are appended but
                    // only one level is descended.
                    if (letter == 16) {
                        collected.append('U'); // 'Q' is always followed by 'U'
                    }
                    collect(alphabet, filter, node.child(letter), i, nextVisited, collected, results);
                    // The builder is undone in reverse order, 'U' before 'Q', so it again holds
                    // exactly the parent's path.
                    collected.deleteCharAt(collected.length() - 1);
                    if (letter == 16) {
                        collected.deleteCharAt(collected.length() - 1); // remove the 'Q' as well
                    }
                }
            }
        }
    }

    /**
     * Extracts all patterns reachable through given alphabet from the trie.
     *
     * @param alphabet  of characters available in trie
     * @param filter    used to 'filter' inappropriate words (or null for no filtering)
     * @return matching values found (found patterns)
     */
    public LinkedHashMap<String, Match> findPatterns(TrieAlphabet alphabet, WordFilter filter) {
        // Insertion order is the depth-first walk in alphabet order, with a pattern listed before
        // its extensions.
        LinkedHashMap<String, Match> results = new LinkedHashMap<String, Match>();

        // Each letter appears at most once per path, plus one extra character for the 'U' after a
        // single 'Q'.
        StringBuilder alreadyCollected = new StringBuilder(alphabet.getLength() + 1);
        int unvisited = 0;
        for (int i = 0; i < alphabet.getLength(); i++) {
            // This sets the low getLength() bits; for example, a length of 5 gives 0b11111.
            unvisited = (unvisited << 1) + 1;
        }

        for (int i = 0; i < alphabet.getLength(); i++) {
            int letter = alphabet.letterAt(i);
            if ((root.flags & (1 << letter)) != 0) {
                alreadyCollected.append(toLetter(letter));
                if (letter == 16) {
                    alreadyCollected.append('U'); // 'Q' is always followed by 'U'
                }
                // The full mask is passed on, and collect clears this letter's ordinal itself.
                collect(alphabet, filter, root.child(letter), i, unvisited,
                        alreadyCollected, results);
                alreadyCollected.deleteCharAt(alreadyCollected.length() - 1);
                if (letter == 16) {
                    alreadyCollected.deleteCharAt(alreadyCollected.length() - 1); // remove the 'Q' as well
                }
            }
        }
        return results;
    }

    /**
     * Checks whether specified word is stored in trie with a left or right hyphen.
     *
     * @param word to be checked
     * @return true, if word is found (success), false otherwise
     */
    @Override
    public boolean matches(String word) {
        // Nodes without either hyphen bit never end a match, even when the whole word lies on a
        // path.
        return matchesFlags(word, true, true);
    }

    /**
     * Checks whether specified word is stored in trie with any of the selected hyphen flags.
     *
     * @param word        to be checked
     * @param leftHyphen  accept words with left hyphen
     * @param rightHyphen accept words with right hyphen
     * @return true, if word is found (success), false otherwise
     */
    public boolean matchesFlags(String word, boolean leftHyphen, boolean rightHyphen) {
        // When both arguments are false the mask is 0, and every word fails.
        int flagMask = ((leftHyphen) ? (1 << 30) : 0) + ((rightHyphen) ? (1 << 29) : 0);
        return root.matchFrom(word, 0, flagMask);
    }

    /**
     * Pattern found in the trie together with the bit mask of the
     * letters used on its path.
     */
    public class Match {
        private final String pattern;
        private final int value;

        private Match(String pattern, int value) {
            this.pattern = pattern;
            this.value = value;
        }

        public String getPattern() {
            return pattern;
        }

        public int getValue() {
            return this.value;
        }
    }

    protected class RootNode extends TrieNode {
        RootNode() {
            super();
        }

        RootNode(int rootFlag) {
            // Hyphen roots are terminal and carry their hyphen bit, so they end a pattern and also
            // stop the walk.
            super(TERMINAL + rootFlag);
        }

        /**
         * Returns the shared terminal node for the given hyphen flags.
         */
        TrieNode rootFor(int flag) {
            // Only bits 29 and 30 choose the node, so every node with the same hyphen bits is this
            // one shared instance.
            switch (flag & ((1 << 30) + (1 << 29))) {
                case (1 << 30):
                    return leftRoot;
                case (1 << 29):
                    return rightRoot;
                case (1 << 30) + (1 << 29):
                    return bothRoot;
                default:
                    return defaultRoot;
            }
        }
    }

    /**
     * Represents one prefix tree node (recursively with all subsequent ones used as a tree as such).
     */
    protected class TrieNode {
        /**
         * Bits 0..25 mark present child letters, bit 29 the right hyphen, bit 30 the left
         * hyphen and bit 31 a terminal node without children.
         */
        int flags = 0;
        /**
         * Here a child is indexed directly by its letter index 0..25.
         */
        TrieNode[] children = new TrieNode[26];

        TrieNode() {
            super();
        }

        TrieNode(int flags) {
            this();
            this.flags = flags;
        }

        protected TrieNode child(int index) {
            return children[index];
        }

        /**
         * Helper method for better reading code
         */
        private boolean hasFlag(int flag) {
            return ((flags & flag) != 0);
        }

        /**
         * Helper method for better reading code, only last 5 bit are considered (mask ~ 0x1F).
         */
        private boolean isClear(int index) {
            return ((flags & (1 << index)) == 0);
        }

        boolean hasPattern() {
            return (hasLeftHyphen() || hasRightHyphen());
        }

        boolean matchFrom(String word, int index, int flagMask) {
            if (index == word.length()) {
                // A plain prefix of a stored word does not match: the final node must carry a
                // requested hyphen bit.
                return hasFlag(flagMask);
            }
            int currIndex = PatternTrie.toIndex(word.charAt(index));
            if (isClear(currIndex)) {
                return false;
            }

            // After 'Q', the next character is skipped without being checked.
            return (currIndex == 16) ?  // 'Q' is followed by 'U', skip both
                    child(currIndex).matchFrom(word, index + 2, flagMask) :
                    child(currIndex).matchFrom(word, index + 1, flagMask);
        }

        boolean hasLeftHyphen() {
            return hasFlag(1 << 30);
        }

        boolean hasRightHyphen() {
            return hasFlag(1 << 29);
        }

        boolean isTerminal() {
            return hasFlag(TERMINAL);
        }
    }

    /**
     * 1 << 31 is the sign bit, so a terminal node's flags are negative.
     */
    public static final int TERMINAL = 1 << 31;
}
