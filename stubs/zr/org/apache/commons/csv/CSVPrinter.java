// Stand-in for the relocated Commons CSV printer of the report upload tool: writes values separated
// by the strategy's delimiter, one record a line; a value holding the delimiter, the encapsulator,
// CR or LF, or starting with the comment start, is enclosed in the encapsulator, which is doubled
// inside it.
package zr.org.apache.commons.csv;

import java.io.IOException;
import java.io.Writer;

public class CSVPrinter {
    private final Writer out;
    private CSVStrategy strategy = new CSVStrategy(',', '"', (char) 0);
    private boolean lineStart = true;

    public CSVPrinter(Writer out) {
        this.out = out;
    }

    public void setStrategy(CSVStrategy strategy) {
        this.strategy = strategy;
    }

    /** Writes one value of the current record; null is written as an empty value. */
    public void print(String value) throws IOException {
        if (!lineStart) {
            out.write(strategy.delimiter);
        }
        lineStart = false;
        String text = value == null ? "" : value;
        char quote = strategy.encapsulator;
        boolean quoted = text.indexOf(strategy.delimiter) >= 0 || text.indexOf(quote) >= 0
                || text.indexOf('\r') >= 0 || text.indexOf('\n') >= 0
                || (strategy.commentStart != 0 && text.indexOf(strategy.commentStart) == 0);
        if (quoted) {
            String q = String.valueOf(quote);
            out.write(q + text.replace(q, q + q) + q);
        } else {
            out.write(text);
        }
    }

    /** Ends the current record. */
    public void println() throws IOException {
        out.write('\n');
        lineStart = true;
    }
}
