package agenda;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The entries of a calendar grid, ready to draw: ordered by start and rank (sortRank), cut where
 * they cross the end of a grid row, and each given a lane (layoutPass) in which it does not
 * overlap an earlier entry of the same cells.
 */
public class EntryList extends ArrayList<AgendaLayoutItem> {
    public static final Comparator<AgendaLayoutItem> ORDER = new Comparator<AgendaLayoutItem>() {
        @Override
        public int compare(AgendaLayoutItem a, AgendaLayoutItem b) {
            int c = Long.compare(AgendaLayoutItem.roundDown(a.initialStart), AgendaLayoutItem.roundDown(b.initialStart));
            if (c == 0) c = Integer.compare(a.sortRank, b.sortRank);
            return c != 0 ? c : AgendaLayoutItem.compareFuzzy(a.initialStart, b.initialStart);
        }
    };

    private int cellCount;
    private CalendarGrid grid;

    /** Takes the grid's size and leaves out the entries that fall outside it. */
    public void prepare(CalendarGrid grid) {
        this.grid = grid;
        cellCount = grid.cellCount;
        for (int i = size() - 1; i >= 0; i--) {
            if (get(i).clippedStart == -1) {
                remove(i);
            }
        }
    }

    /** Orders the entries unless they were added in order already. */
    public void setSorted(boolean sorted) {
        if (!sorted) {
            Collections.sort(this, ORDER);
        }
    }

    /**
     * Cuts the entries at the ends of rows of {@code columns} cells and lays them out in lanes; each
     * cell of the grid counts the entries it holds (its eventCount).
     */
    public void setColumns(int columns) {
        ArrayList<AgendaLayoutItem> pieces = new ArrayList<>();
        for (AgendaLayoutItem item : this) {
            double end = lastPosition(item);
            int row = (int) (AgendaLayoutItem.roundDown(item.initialStart) / columns);
            int lastRow = (int) (AgendaLayoutItem.roundDown(end) / columns);
            AgendaLayoutItem piece = item;
            for (; row < lastRow; row++) {
                AgendaLayoutItem rest = piece.clone();
                piece.initialEnd = (row + 1) * columns;
                pieces.add(piece);
                rest.initialStart = (row + 1) * columns;
                piece = rest;
            }
            pieces.add(piece);
        }
        clear();
        addAll(pieces);

        ArrayList<boolean[]> lanes = new ArrayList<>();
        for (AgendaLayoutItem item : this) {
            int first = cell(item.initialStart);
            int last = Math.max(first, cell(lastPosition(item)));
            int lane = 0;
            while (lane < lanes.size() && !isFree(lanes.get(lane), first, last)) {
                lane++;
            }
            if (lane == lanes.size()) {
                lanes.add(new boolean[Math.max(cellCount, last + 1)]);
            }
            for (int c = first; c <= last; c++) {
                lanes.get(lane)[c] = true;
                grid.cells[c].eventCount++;
            }
            item.setLayoutPass(lane);
        }
    }

    /** The position of the last instant an entry covers: an end exactly on a cell boundary belongs to the cell before. */
    private static double lastPosition(AgendaLayoutItem item) {
        double end = item.initialEnd;
        if (AgendaLayoutItem.compareFuzzy(AgendaLayoutItem.fraction(end), 0) == 0 && end > item.initialStart) {
            end -= AgendaLayoutItem.MS_PER_DAY_FRACTION;
        }
        return end;
    }

    private int cell(double position) {
        return (int) Math.max(0, Math.min(AgendaLayoutItem.roundDown(position), Math.max(cellCount - 1, 0)));
    }

    private static boolean isFree(boolean[] lane, int first, int last) {
        for (int c = first; c <= last && c < lane.length; c++) {
            if (lane[c]) return false;
        }
        return true;
    }
}
