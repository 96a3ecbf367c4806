package app.trie;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a prefix tree previously saved in binary form.
 */
public class TrieReader extends PatternTrie {

    /**
     * Construct trie as described in InputStream, using specified hyphen flags and word filter.
     *
     * @param stream       with saved trie in clearly defined and required format/order.
     * @param flagMask     bit mask of the letters and flags to keep.
     * @param levelFlags   per letter masks of letters allowed to follow it.
     * @param leftHyphen   decide whether we keep left hyphens
     * @param rightHyphen  decide whether we keep right hyphens
     * @throws IOException  if IO error occurs during trie reading.
     */
    public TrieReader(InputStream stream, int flagMask, int[] levelFlags,
                      boolean leftHyphen, boolean rightHyphen) throws IOException {
        // flagMask selects the letter bits to keep; hyphen bits are kept only when requested.
        int netFlags = flagMask;
        if (leftHyphen) {
            netFlags |= 1 << 30;
        }
        if (rightHyphen) {
            netFlags |= 1 << 29;
        }
        // The root is read with level -1, so no follow mask limits its letters. Reads are single
        // bytes, so the stream is buffered.
        root = readNode(new BufferedInputStream(stream, 8192), netFlags, levelFlags, -1, true);
        if (root == null) {
            // Nothing was kept, so the lookups start from the empty default root and find nothing.
            root = defaultRoot;
        }
    }

    /**
     * Reads one node and its subtree from the stream.
     *
     * @param stream      to read from
     * @param netFlags    mask of letters and flags to keep
     * @param levelFlags  per letter masks of allowed following letters (may be null when skipping)
     * @param level       letter index of this node, or -1 for the root
     * @param readState   false to only skip the node in the stream
     * @return new constructed node or null if the node is skipped or filtered out
     * @throws IOException if reading the stream fails
     */
    private TrieNode readNode(InputStream stream, int netFlags, int[] levelFlags, int level, boolean readState) throws IOException {
        // The first byte fills bits 24..31, holding TERMINAL and both hyphen bits, so a terminal
        // node takes only one byte.
        int buff = stream.read() << 24;

        if ((buff & TERMINAL) != 0) {
            // terminal nodes are stored as a single byte and map to the shared root nodes
            return (readState && (buff & netFlags) != 0) ?
                    defaultRoot.rootFor(buff & netFlags) : null;
        }

        // A non-terminal node has four flag bytes, followed by a 3-byte subtree size in bytes.
        buff |= stream.read() << 16;
        buff |= stream.read() << 8;
        buff |= stream.read();

        // size of the node's subtree in bytes
        int stamp = stream.read() << 16;
        stamp |= stream.read() << 8;
        stamp |= stream.read();

        // In skip mode the size lets the whole subtree be passed over without parsing it.
        if (!readState) {
            if (stamp > 0) {
                do {
                    stamp -= stream.skip(stamp);
                } while (stamp > 0);
            }
            return null;
        }

        int pattern = buff & netFlags;
        if (level > -1) {
            // 0x60000000 holds bits 29 and 30, so the hyphens are kept along with only the letters
            // allowed after this node's letter.
            pattern &= 0x60000000 | levelFlags[level];
        }
        if (pattern != 0) {
            TrieNode node = null;
            int childCount = 0;
            // first we recursively read everything into the single node
            for (int i = 0; i < 26; i++) {
                if ((pattern & (1 << i)) != 0) {
                    TrieNode child = readNode(stream, netFlags, levelFlags, i, true);
                    if (child != null) {
                        if (node == null) {
                            node = new ChildArrayNode(pattern);
                        }
                        // Kept children are packed densely in letter order, which is the layout
                        // ChildArrayNode.child expects.
                        node.children[childCount++] = child;
                    } else {
                        // Clearing the bit keeps the flags in step with the packed array.
                        pattern ^= (1 << i); // drop the letter whose subtree was filtered out
                    }
                } else if ((buff & (1 << i)) != 0) {
                    // Even if not used in 'this' filtered patterns, keep stream consistent,
                    // i.e. read them but drop them from result.
                    readNode(stream, netFlags, null, -1, false);
                }
            }
            if (node != null) { // child present
                // The array was sized when the first child was kept, so letters cleared later
                // leave unused trailing slots.
                node.flags = pattern;
            } else if ((pattern & 0x60000000) != 0) { // at least hyphen found
                node = defaultRoot.rootFor(pattern & 0x60000000);
            } else {
                node = null;
            }
            return node;
        } else {
            // skip all children of the node
            for (stamp = buff & 0x03FFFFFF; stamp != 0; stamp = (stamp >> 1)) {
                if ((stamp & 1) != 0) {
                    readNode(stream, netFlags, null, -1, false);
                }
            }
            // stamp is zero after the loop, so no node is returned
            return (stamp & 0x60000000) != 0 ?
                    defaultRoot.rootFor(stamp & 0x60000000) :
                    null;
        }
    }

    /**
     * Node that keeps only its present children in a compact array.
     */
    protected class ChildArrayNode extends TrieNode {
        public ChildArrayNode(int bitmask) {
            super();
            flags = bitmask;
            // There is one slot per letter bit set in 0..25.
            children = new TrieNode[countBits()];
        }

        private byte countBits() {
            byte res = 0;
            for (int mask = flags & 0x03FFFFFF; mask > 0; mask = (mask >> 1)) {
                if ((mask & 1) != 0) {
                    res++;
                }
            }
            return res;
        }


        /**
         * Return the child for the given letter index from this node.
         *
         * @param index of the letter
         * @return trie node found (or null)
         */
        @Override
        protected TrieNode child(int index) {
            int pos = 0;
            TrieNode found = null;
            // Counting the set letter bits up to index gives the packed position. For example,
            // with bits 2 and 5 set, child(5) is children[1]. A clear bit for the index itself
            // yields null.
            for (int i = 0; i <= index; i++) {
                if ((flags & (1 << i)) != 0) {
                    found = children[pos++];
                } else {
                    found = null;
                }
            }
            return found;
        }
    }
}
