// In-memory stand-in for the Realm class OrderedCollectionChangeSet.
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * What changed in a RealmResults between two deliveries: deletions index the old list,
 * insertions and changes the new one, each as runs of consecutive indices.
 */
public class OrderedCollectionChangeSet {
    private final Range[] deletions;
    private final Range[] insertions;
    private final Range[] changes;

    OrderedCollectionChangeSet(List<Integer> deletions, List<Integer> insertions, List<Integer> changes) {
        this.deletions = ranges(deletions);
        this.insertions = ranges(insertions);
        this.changes = ranges(changes);
    }

    boolean isEmpty() {
        return deletions.length == 0 && insertions.length == 0 && changes.length == 0;
    }

    public Range[] getDeletionRanges() {
        return deletions;
    }

    public Range[] getInsertionRanges() {
        return insertions;
    }

    public Range[] getChangeRanges() {
        return changes;
    }

    private static Range[] ranges(List<Integer> sortedIndices) {
        List<Range> out = new ArrayList<>();
        int i = 0;
        while (i < sortedIndices.size()) {
            int start = sortedIndices.get(i);
            int j = i + 1;
            while (j < sortedIndices.size() && sortedIndices.get(j) == start + (j - i)) j++;
            out.add(new Range(start, j - i));
            i = j;
        }
        return out.toArray(new Range[0]);
    }

    public static class Range {
        public final int startIndex;
        public final int length;

        public Range(int startIndex, int length) {
            this.startIndex = startIndex;
            this.length = length;
        }
    }
}
