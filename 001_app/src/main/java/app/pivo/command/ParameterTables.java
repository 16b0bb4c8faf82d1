/*
 * Supplies integer option tables chosen by a table id.
 */
package app.pivo.command;

public abstract class ParameterTables {
    /**
     * An id of 0 delegates to builder.queryRanges(0), a positive id builds the table locally, and
     * a negative id returns the single value 0.
     */
    public static int[] loadTable(PodCommandSource builder, int tableId) {
        if (tableId == 0) {
            return builder.queryRanges(tableId);
        }
        if (tableId > 0) {
            // value runs from 2 to 255, which is exactly 254 steps, so the array is filled with 4,
            // 6, ..., 510.
            int[] values = new int[254];
            int value = 2;
            int index = 0;
            while (value < 256) {
                values[index] = value * 2;
                value++;
                index++;
            }
            return values;
        }
        return new int[]{0};
    }

    /**
     * An id of 0 returns 11 options ending at 3600. Any other id, including a negative one, adds
     * six larger options up to 86400, for 17 in all.
     */
    public static int[] getDurationOptions(int tableId) {
        return tableId == 0
                ? new int[]{10, 20, 30, 50, 60, 120, 300, 600, 1200, 1800, 3600}
                : new int[]{10, 20, 30, 50, 60, 120, 300, 600, 1200, 1800, 3600, 7200, 10800, 21600, 43200, 64800, 86400};
    }
}
