// Stand-in for the vendor query framework's Range: the rows of a result to return. Start is
// 1-based; 0 also means the first row.
package com.adventnet.ds.query;

public class Range {
    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }

    /** Rows to skip: start 0 and start 1 both mean none. */
    public int getOffset() {
        return Math.max(startIndex - 1, 0);
    }

    @Override
    public String toString() {
        return "Range(" + startIndex + ", " + numberOfObjects + ")";
    }
}
