/*
 * Stand-in for the host platform's source of result documents: iterates the documents that a
 * plug-in hands out, with a label for each.
 */
package beldetia.marvin.plugin;

import beldetia.struc.MDocument;

import java.util.Iterator;

public class PluginMDocSource {

    private final Iterator iterator;

    /** The iterator gives the documents; count is how many it gives, which the host shows. */
    public PluginMDocSource(Iterator iterator, int count) {
        this.iterator = iterator;
    }

    /** The next document, or null after the last. */
    public MDocument nextDoc() {
        return iterator.hasNext() ? (MDocument) iterator.next() : null;
    }

    /** The label of the document at position pos (0-based). */
    public String getDocLabel(int pos, MDocument doc) {
        return String.valueOf(pos + 1);
    }
}
