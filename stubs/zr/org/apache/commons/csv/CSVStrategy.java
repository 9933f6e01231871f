// Stand-in for the relocated Commons CSV strategy of the report upload tool: the delimiter, the
// encapsulator (quote) and the comment start ((char) 0 for none) that CSVPrinter writes with.
package zr.org.apache.commons.csv;

public class CSVStrategy {
    final char delimiter;
    final char encapsulator;
    final char commentStart;

    public CSVStrategy(char delimiter, char encapsulator, char commentStart) {
        this.delimiter = delimiter;
        this.encapsulator = encapsulator;
        this.commentStart = commentStart;
    }
}
