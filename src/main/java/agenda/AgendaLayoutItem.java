package agenda;

import com.google.common.math.DoubleMath;

import app.agenda.LineItem;

/**
 * Contains layout information for a column span descriptor.
 *
 */
public abstract class AgendaLayoutItem<AgendaLineType extends LineItem> implements Cloneable
{

    /* Common attributes. */
    /** The owning LineItem. */
    public AgendaLineType item = null;

    /* Layout attributes. */
    /** The low position of this span, in days. */
    public double startPosition;

    /** The high position of this span, in days. */
    public double endPosition;

    /** The number of days overlapped by this span. */
    public int spanLength;

    public int left, top, right, bottom;

    /** The start position after clipping. */
    public double clippedStart;

    /** The end position after clipping. */
    public double clippedEnd;

    /** The initial start position after clipping. */
    public double initialStart;

    /** The initial end position after clipping. */
    public double initialEnd;

    /** The sort rank of this item. */
    public int sortRank;

    public int layoutPass;

    /** The row count of this item. */
    public int rowCount;

    /* Rendering attributes. */
    /** The label for this span. */
    public String label;

    /** The color of this span. */
    public int color;

    /** The id of the item represented by this AgendaLayoutItem. */
    public long itemId;

    /** the Epoch timestamp of startPosition. */
    public long startMillis;

      /** the Epoch timestamp of endPosition. */
    public long endMillis;

    public boolean flagged;

    public static int HEIGHT_ONE = 200;
    public static int HEIGHT_TWO = 300;
    public static int HEIGHT_THREE = 400;
    public static int HEIGHT_FOUR = 500;

    public static int DEFAULT_COLUMN;

    public static int BASE_HEIGHT = 100;

    public static final double MS_PER_DAY_FRACTION = 1 / (24 * 60 * 60 * 1000d);
    public static final double FUZZY_EPSILON = 1.1574074074074074e-10;    // 1/100 millisecond
    public static final double HALF_MS_FRACTION = MS_PER_DAY_FRACTION / 2;

    public static int compareFuzzy(double a, double b)
    {
        return DoubleMath.fuzzyCompare(a, b, FUZZY_EPSILON);
    }

    public static double fraction(double d)
    {
        return d - roundDown(d);
    }

    public static double ratio(long i, long e, long all)
    {
        e -= i;
        return (double) e / all;
    }

    public static long roundDown(double d)
    {
        long i = Math.round(d);
        if (Math.abs(d - i) < HALF_MS_FRACTION) {
            return i;
        } else {
            return Math.round(Math.floor(d));
        }
    }

    public static long roundUp(double d)
    {
        long i = Math.round(d);
        if (Math.abs(d - i) < HALF_MS_FRACTION) {
            return i;
        } else {
            return Math.round(Math.ceil(d));
        }
    }

    public AgendaLayoutItem(AgendaLineType item, long startDate) {
        this.item = item;
    }

    public AgendaLayoutItem(int columns, int column, int spanLength,
                            long startMillis, long endMillis, String title, int color) {
        init(columns, column, column + spanLength, startMillis, endMillis, title, color);
    }

    @Override
    abstract public AgendaLayoutItem clone();

    /**
     * Sets the fields of this item from another item.
     * 
     * @param from the source item
     */
    public void copyFrom(AgendaLayoutItem<AgendaLineType> from) {

        this.item = from.item;

        this.startPosition = from.startPosition;
        this.endPosition = from.endPosition;
        this.spanLength = from.spanLength;

        this.label = from.label;
        this.color = from.color;

        this.sortRank = from.sortRank;

        this.itemId = from.itemId;
        this.startMillis = from.startMillis;
        this.endMillis = from.endMillis;
        this.layoutPass = from.layoutPass;
        this.rowCount = from.rowCount;

        this.left = from.left;
        this.top = from.top;
        this.right = from.right;
        this.bottom = from.bottom;
        this.clippedStart = from.clippedStart;
        this.clippedEnd = from.clippedEnd;
        this.initialStart = from.initialStart;
        this.initialEnd = from.initialEnd;
        this.flagged = from.flagged;
    }

    public AgendaLineType getItem() {
        return this.item;
    }

    /**
     * Initializes this item. A position is a real number where the integral portion indicates which day, and the
     * fraction indicates which point in the day.
     * 
     * @param columns the number of columns
     * @param i the low position of this span
     * @param e the high position of this span
     * @param label the label for this span
     * @param color the color of this span
     */
    public void init(int columns, double i, double e, long startMillis, long endMillis,
                      String label, int color) {
        this.startPosition = i;
        this.endPosition = e;
        this.spanLength = (int) (roundUp(e) - roundDown(i));
        this.label = label == null ? "" : label;
        this.color = color;

        this.sortRank = DEFAULT_COLUMN;

        this.itemId = 0;
        this.startMillis = startMillis;
        this.endMillis = endMillis;

        // clipping
        if ((compareFuzzy(startPosition, 0) >= 0 || compareFuzzy(endPosition, 0) >= 0)
                && (compareFuzzy(startPosition, columns) < 0 || compareFuzzy(endPosition, columns) < 0)) {
            // at least some of this span is within this set of columns

            if (compareFuzzy(startPosition, 0) < 0) {
                clippedStart = 0;
            } else if (compareFuzzy(startPosition, columns) > 0) {
                clippedStart = columns;
            } else {
                clippedStart = startPosition;
            }
            if (compareFuzzy(endPosition, 0) < 0) {
                clippedEnd = 0;
            } else if (compareFuzzy(endPosition, columns) > 0) {
                clippedEnd = columns;
            } else {
                clippedEnd = endPosition;
            }
        } else {
            clippedStart = clippedEnd = -1;
        }

        this.initialStart = clippedStart;
        this.initialEnd = clippedEnd;

    }

    /**
     * @param layoutPass the layoutPass to set
     */
    public void setLayoutPass(int layoutPass) {
        this.layoutPass = layoutPass;
    }

}
