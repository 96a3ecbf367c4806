/*
 * Saves word lists as tries in memory, reads them back through TrieReader under chosen letter
 * masks, neighbour tables and hyphen switches, and checks lookups and searches. save builds Saved
 * nodes and write encodes them; row gives a one-line alphabet; found renders each match as its
 * word and cell mask, with cell 0 as the rightmost digit.
 */
package app.trie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * Tests of the jobs of {@link TrieReader} and {@link PatternTrie}, on saved tries written here.
 */
public class PatternTrieTest {

    private static final int EVERY_LETTER = (1 << 26) - 1;

    /**
     * Node of a trie to be saved: hyphen bits as in {@link PatternTrie} and children by letter index.
     */
    private static final class Saved {
        int flags;
        final TreeMap<Integer, Saved> children = new TreeMap<Integer, Saved>();
    }

    /**
     * Writes the saved form of the given words. A leading '-' marks a left hyphen, a trailing '-'
     * a right hyphen; "QU" is stored as a 'Q' node.
     */
    static byte[] save(String... words) throws IOException {
        Saved root = new Saved();
        for (String word : words) {
            Saved node = root;
            // Hyphens are removed and each QU becomes one Q, so SQUAT is stored as the nodes S, Q,
            // A, T.
            for (char c : word.replace("-", "").replace("QU", "Q").toCharArray()) {
                Saved child = node.children.get(c - 'A');
                if (child == null) {
                    child = new Saved();
                    node.children.put(c - 'A', child);
                }
                node = child;
            }
            // Hyphen bits sit on the word's last node; a word with no hyphen leaves none there,
            // and the tests expect such words not to match.
            node.flags |= (word.startsWith("-") ? 1 << 30 : 0) | (word.endsWith("-") ? 1 << 29 : 0);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(root, out);
        return out.toByteArray();
    }

    private static void write(Saved node, ByteArrayOutputStream out) throws IOException {
        // A leaf is one byte: the high bit marks it and the hyphen bits move down 24, so bit 30
        // becomes 0x40 and bit 29 becomes 0x20.
        if (node.children.isEmpty()) {
            out.write(0x80 | (node.flags >>> 24));
            return;
        }
        ByteArrayOutputStream kids = new ByteArrayOutputStream();
        int flags = node.flags;
        for (Map.Entry<Integer, Saved> child : node.children.entrySet()) {
            // The TreeMap gives ascending letter order; each child adds its letter bit to the
            // node's flags beside the hyphen bits.
            flags |= 1 << child.getKey();
            write(child.getValue(), kids);
        }
        // Then come four flag bytes, most significant first, three bytes giving the children's
        // length, and the children themselves, so a reader can pass over a whole subtree. For
        // "AB": leaf B is 80, node A is 00 00 00 02 00 00 01 80, and the root is 00 00 00 01 00 00
        // 08 followed by A.
        for (int shift = 24; shift >= 0; shift -= 8) {
            out.write(flags >>> shift);
        }
        for (int shift = 16; shift >= 0; shift -= 8) {
            out.write(kids.size() >>> shift);
        }
        kids.writeTo(out);
    }

    private static TrieReader read(byte[] saved, int flagMask, int[] levelFlags, boolean left, boolean right)
            throws IOException {
        return new TrieReader(new ByteArrayInputStream(saved), flagMask, levelFlags, left, right);
    }

    /**
     * Level flags letting every letter follow every letter.
     */
    private static int[] everyLetterAfterEach() {
        int[] levelFlags = new int[26];
        Arrays.fill(levelFlags, EVERY_LETTER);
        return levelFlags;
    }

    private static TrieReader readAll(String... words) throws IOException {
        return read(save(words), EVERY_LETTER, everyLetterAfterEach(), true, true);
    }

    /**
     * Cells in a row, each followed only by the cells beside it.
     */
    private static TrieAlphabet row(final String letters) {
        return new TrieAlphabet() {
            public int getLength() {
                return letters.length();
            }

            public int letterAt(int ordinal) {
                return PatternTrie.toIndex(letters.charAt(ordinal));
            }

            public int bitMaskOf(int ordinal) {
                // Cells just after and just before, cut to the row: in a five-cell row, cell 4
                // gets only cell 3 and cell 0 gets only cell 1.
                return ((1 << ordinal) << 1 | (1 << ordinal) >> 1) & ((1 << letters.length()) - 1);
            }
        };
    }

    /**
     * Patterns found, each with the cells of the alphabet that it uses.
     */
    private static List<String> found(PatternTrie trie, TrieAlphabet alphabet, WordFilter filter) {
        List<String> result = new ArrayList<String>();
        for (PatternTrie.Match match : trie.findPatterns(alphabet, filter).values()) {
            // Only the alphabet's cell bits are kept; toBinaryString drops leading zeros, so cells
            // 1 and 2 print as 110.
            int cells = match.getValue() & ((1 << alphabet.getLength()) - 1);
            result.add(match.getPattern() + ":" + Integer.toBinaryString(cells));
        }
        return result;
    }

    @Test
    public void loadsSavedTrie() throws IOException {
        TrieReader trie = readAll("-AB-", "ABC-", "-B", "CD");
        assertTrue(trie.matchesFlags("AB", true, false));
        assertTrue(trie.matchesFlags("ABC", false, true));
        assertFalse(trie.matchesFlags("ABC", true, false));
        assertTrue(trie.matchesFlags("B", true, false));
        assertFalse(trie.matches("CD"));

        int[] levelFlags = everyLetterAfterEach();
        byte[] saved = save("-AB-", "ABC-");
        // With the left switch off, the left hyphen of "-AB-" is expected to be gone; dropping C
        // from the mask still leaves AB's right hyphen.
        assertFalse(read(saved, EVERY_LETTER, levelFlags, false, true).matchesFlags("AB", true, false));
        TrieReader withoutC = read(saved, EVERY_LETTER & ~(1 << 2), levelFlags, false, true);
        assertFalse(withoutC.matchesFlags("AB", true, false));
        assertTrue(withoutC.matchesFlags("AB", false, true));
    }

    @Test
    public void checksWord() throws IOException {
        TrieReader trie = readAll("CAT-", "-CATS", "QUIT-", "TSAR");
        assertTrue(trie.matches("cat"));
        assertTrue(trie.matches("CaTs"));
        assertTrue(trie.matches("QUIT"));
        // A prefix, a word saved without a hyphen and an absent word all fail; the asserts expect
        // matchesFlags to hold only where a requested hyphen was saved.
        assertFalse(trie.matches("CA"));
        assertFalse(trie.matches("TSAR"));
        assertFalse(trie.matches("DOG"));
        assertTrue(trie.matchesFlags("CATS", true, false));
        assertFalse(trie.matchesFlags("CATS", false, true));
        assertFalse(trie.matchesFlags("CAT", true, false));
        assertFalse(trie.matchesFlags("CAT", false, false));
    }

    @Test
    public void findsPatternsOfAlphabet() throws IOException {
        TrieReader trie = readAll("-AT-", "CAT-", "CATS-", "TAC", "SO-");
        assertEquals(Arrays.asList("CAT:111", "CATS:1111", "AT:110", "SO:11000"),
                found(trie, row("CATSO"), null));
        assertEquals(Arrays.asList("CATS:1111"), found(trie, row("CATSO"), word -> word.length() > 3));
    }

    @Test
    public void droppedSubtreesAreSkippedAndLaterNodesRead() throws IOException {
        byte[] saved = save("ABCD-", "AE-", "CB-", "CE-");
        int[] levelFlags = everyLetterAfterEach();
        // Dropping C loses ABCD and the root's C subtree, yet AE, stored after the skipped part
        // under A, must still be read.
        TrieReader withoutC = read(saved, EVERY_LETTER & ~(1 << 2), levelFlags, true, true);
        assertFalse(withoutC.matches("ABCD"));
        assertTrue(withoutC.matches("AE"));
        assertFalse(withoutC.matches("CE"));
        TrieReader onlyZ = read(saved, 1 << 25, levelFlags, true, true);
        assertFalse(onlyZ.matches("AE"));
        assertEquals(Arrays.asList(), found(onlyZ, row("AE"), null));

        // Forbids B after A only; CB survives because its B follows C.
        levelFlags[0] = EVERY_LETTER & ~(1 << 1);
        TrieReader noBAfterA = read(saved, EVERY_LETTER, levelFlags, true, true);
        assertFalse(noBAfterA.matches("ABCD"));
        assertTrue(noBAfterA.matches("AE"));
        assertTrue(noBAfterA.matches("CB"));
        assertTrue(noBAfterA.matches("CE"));
    }

    @Test
    public void qStandsForQu() throws IOException {
        TrieReader trie = readAll("SQUAT-", "QUIT-");
        assertTrue(trie.matches("squat"));
        assertEquals(Arrays.asList("SQUAT:1111", "QUIT:111000"), found(trie, row("SQATIQ"), null));
    }

    @Test
    public void cellIsUsedOncePerPath() throws IOException {
        TrieReader trie = readAll("ABA-");
        // ABA needs a second A cell; the asserts expect no path to reuse cell 0.
        assertEquals(Arrays.asList(), found(trie, row("AB"), null));
        assertEquals(Arrays.asList("ABA:111"), found(trie, row("ABA"), null));
    }

    @Test
    public void trieAsFilterKeepsOnlyItsWords() throws IOException {
        TrieReader trie = readAll("CAT-", "CATS-", "-AT");
        // A TrieReader serves as the filter: CAT is not in it and its AT lacks a hyphen, so only
        // CATS passes.
        assertEquals(Arrays.asList("CATS:1111"), found(trie, row("CATS"), readAll("CATS-", "AT", "DOG-")));
    }
}
