// Stand-in for a row of the platform's query result.
package kd.bos.algo;

public class Row {
    private final String[] values;

    public Row(String[] values) {
        this.values = values;
    }

    /**
     * The column index starts at 0.
     */
    public String getString(int index) {
        return values[index];
    }
}
