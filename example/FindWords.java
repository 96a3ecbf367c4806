/*
 * Reads a saved trie limited to a board's letters and to the letter pairs that its touching cells
 * form. It prints each pattern of three or more letters found along touching cells, with the cells
 * the pattern uses, and then reports whether each further argument is in the trie.
 */
import app.trie.PatternTrie;
import app.trie.TrieAlphabet;
import app.trie.TrieReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Example caller of the library: finds the words of a saved trie on a square board of letters.
 * Cells are numbered row by row from 0.
 */
public class FindWords {

    /**
     * Square board given row by row; a cell may be followed by the cells that touch it.
     */
    static class Board implements TrieAlphabet {
        private final String letters;
        private final int side;

        Board(String letters) {
            this.letters = letters;
            // Side from the letter count: 9 letters give a 3 by 3 board, with cell n lying in row
            // n / side and column n % side.
            this.side = (int) Math.round(Math.sqrt(letters.length()));
        }

        @Override
        public int getLength() {
            return letters.length();
        }

        @Override
        public int letterAt(int ordinal) {
            return PatternTrie.toIndex(letters.charAt(ordinal));
        }

        @Override
        public int bitMaskOf(int ordinal) {
            int mask = 0;
            for (int cell = 0; cell < letters.length(); cell++) {
                // Touching includes diagonals but never the cell itself; on a 3 by 3 board cell 0
                // gets cells 1, 3 and 4, a mask of 26.
                if ((cell != ordinal) && (Math.abs(cell / side - ordinal / side) <= 1)
                        && (Math.abs(cell % side - ordinal % side) <= 1)) {
                    mask |= 1 << cell;
                }
            }
            return mask;
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.out.println("usage: java -cp target/classes example/FindWords.java <saved trie file> <board letters> [word ...]");
            return;
        }
        Board board = new Board(args[1]);
        // Keep only the board's letters and, after each letter, the letters of the cells next to it.
        int flagMask = 0;
        // Indexed by letter, so a letter that appears in several cells merges the neighbours of
        // all of them.
        int[] levelFlags = new int[26];
        for (int cell = 0; cell < board.getLength(); cell++) {
            flagMask |= 1 << board.letterAt(cell);
            int neighbours = board.bitMaskOf(cell);
            for (int next = 0; next < board.getLength(); next++) {
                if ((neighbours & (1 << next)) != 0) {
                    levelFlags[board.letterAt(cell)] |= 1 << board.letterAt(next);
                }
            }
        }
        PatternTrie trie;
        try (InputStream in = new FileInputStream(args[0])) {
            trie = new TrieReader(in, flagMask, levelFlags, true, true);
        }

        for (PatternTrie.Match match : trie.findPatterns(board, word -> word.length() >= 3).values()) {
            StringBuilder cells = new StringBuilder();
            for (int cell = 0; cell < board.getLength(); cell++) {
                // Bit n of the match value marks cell n as used by the pattern.
                if ((match.getValue() & (1 << cell)) != 0) {
                    cells.append(' ').append(cell);
                }
            }
            System.out.println(match.getPattern() + " cells" + cells);
        }
        for (int i = 2; i < args.length; i++) {
            // Looked up in the trie as read above, which was already limited to the board.
            System.out.println(args[i] + ": " + (trie.matches(args[i]) ? "found" : "not found"));
        }
    }
}
