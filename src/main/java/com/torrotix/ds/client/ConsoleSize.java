package com.torrotix.ds.client;

public class ConsoleSize {
    private static final int DEFAULT_COLUMNS = 80;
    private static final int DEFAULT_LINES = 24;

    /**
     * @return the width of the console
     */
    public int getColumns() {
        int c = DEFAULT_COLUMNS;
        String columns = System.getenv("COLUMNS");

        try {
            if (columns != null && !columns.trim().isEmpty()) {
                c = Math.max(DEFAULT_COLUMNS, Integer.parseInt(columns, 10));
            }
        }
        // Keep the default when the value is not a number.
        catch (NumberFormatException e) {}

        return c;
    }

    /**
     * @return the height of the console
     */
    public int getLines() {
        int l = DEFAULT_LINES;
        String lines = System.getenv("LINES");

        try {
            if (lines != null && !lines.trim().isEmpty()) {
                l = Math.max(DEFAULT_LINES, Integer.parseInt(lines, 10));
            }
        }
        // Keep the default when the value is not a number.
        catch (NumberFormatException e) {}

        return l;
    }
}
