/*
 * Acts as both an item decoration and a touch listener on one RecyclerView, sharing the drag state
 * between the two roles. A down inside the handle starts a drag and records the row, its position
 * and the finger offset. Moves auto-scroll, the up reports the target, and onDrawOver paints the
 * row at the finger. The caller must register it in both roles and add getScrollListener so that
 * scrolling redraws.
 */
package me.targa.iptvbr.utils;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drag-to-reorder for a RecyclerView: a row is picked up by its handle view, floats under the
 * finger (drawn with the given alpha and background colour), the list scrolls by itself while the
 * finger is near its top or bottom edge, and the move is reported once, on drop.
 */
public class ReorderTouchHelper extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    public interface OnItemMoveListener {
        void onItemMove(int fromPosition, int toPosition);
    }

    /**
     * Id of the view inside each row that starts a drag; a row without it cannot be picked up.
     */
    private int handleViewId;
    private float floatingAlpha = 0.5f;
    private int floatingBackgroundColor;
    /**
     * Fraction of the dragged row's height that is scrolled on each move event near an edge.
     */
    private float autoScrollSpeed = 0.3f;
    /**
     * Fraction of the list's height at top and bottom that triggers auto-scroll; 0.1 on a 1000 px
     * list means the top and bottom 100 px.
     */
    private float autoScrollWindow = 0.1f;
    private OnItemMoveListener listener;

    private View draggedView;
    private int fromPosition = RecyclerView.NO_POSITION;
    /**
     * Distance from the row's top to the finger at pick-up, kept so the floating row does not jump
     * to put its top under the finger.
     */
    private float touchOffset;
    private float fingerY;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            if (draggedView != null)
                view.invalidate();
        }
    };

    public void setHandleViewId(int handleViewId) { this.handleViewId = handleViewId; }
    public void setFloatingAlpha(float floatingAlpha) { this.floatingAlpha = floatingAlpha; }
    public void setFloatingBackgroundColor(int color) { this.floatingBackgroundColor = color; }
    public void setAutoScrollSpeed(float autoScrollSpeed) { this.autoScrollSpeed = autoScrollSpeed; }
    public void setAutoScrollWindow(float autoScrollWindow) { this.autoScrollWindow = autoScrollWindow; }
    public void setOnItemMoveListener(OnItemMoveListener listener) { this.listener = listener; }

    public RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // After the down, events are claimed only while a drag is active, which routes them to
        // onTouchEvent.
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN)
            return draggedView != null;
        View row = rv.findChildViewUnder(e.getX(), e.getY());
        View handle = row == null ? null : row.findViewById(handleViewId);
        if (handle == null)
            return false;
        Rect bounds = new Rect();
        handle.getDrawingRect(bounds);
        // The handle's drawing rect is in its own coordinates; this moves it into the list's
        // coordinates so it can be tested against the touch point.
        rv.offsetDescendantRectToMyCoords(handle, bounds);
        if (!bounds.contains((int) e.getX(), (int) e.getY()))
            return false;
        draggedView = row;
        fromPosition = rv.getChildAdapterPosition(row);
        touchOffset = e.getY() - row.getTop();
        fingerY = e.getY();
        rv.invalidate();
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (draggedView == null)
            return;
        fingerY = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                autoScroll(rv);
                rv.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // The target and the start position are read before endDrag clears the drag state
                // that both depend on.
                int toPosition = targetPosition(rv);
                int from = fromPosition;
                endDrag(rv);
                if (listener != null && from != RecyclerView.NO_POSITION && toPosition != RecyclerView.NO_POSITION)
                    listener.onItemMove(from, toPosition);
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag(rv);
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private void endDrag(RecyclerView rv) {
        draggedView = null;
        fromPosition = RecyclerView.NO_POSITION;
        rv.invalidate();
    }

    /** The row under the floating row's centre; past the first or last row, that row. */
    private int targetPosition(RecyclerView rv) {
        // Uses the centre of the floating row, not the finger: a 100 px row grabbed 30 px from its
        // top, with the finger at 400, gives 370 + 50 = 420.
        float centre = fingerY - touchOffset + draggedView.getHeight() / 2f;
        View under = rv.findChildViewUnder(rv.getWidth() / 2f, centre);
        if (under != null)
            return rv.getChildAdapterPosition(under);
        if (rv.getChildCount() == 0)
            return RecyclerView.NO_POSITION;
        // A centre above the first visible row picks that row; anything else picks the last
        // visible one.
        View edge = centre < rv.getChildAt(0).getTop() ? rv.getChildAt(0) : rv.getChildAt(rv.getChildCount() - 1);
        return rv.getChildAdapterPosition(edge);
    }

    private void autoScroll(RecyclerView rv) {
        float window = rv.getHeight() * autoScrollWindow;
        // A 120 px row at speed 0.3 scrolls 36 px per move event.
        int step = (int) (draggedView.getHeight() * autoScrollSpeed);
        if (fingerY < window)
            rv.scrollBy(0, -step);
        else if (fingerY > rv.getHeight() - window)
            rv.scrollBy(0, step);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (draggedView == null)
            return;
        float top = fingerY - touchOffset;
        // The layer alpha fades the whole floating row; 0.5 becomes 127.
        int save = c.saveLayerAlpha(draggedView.getLeft(), top, draggedView.getRight(), top + draggedView.getHeight(),
                (int) (floatingAlpha * 255));
        // Moving the canvas to the row's left and the finger-based top lets the row draw itself in
        // its own local coordinates.
        c.translate(draggedView.getLeft(), top);
        c.drawColor(floatingBackgroundColor);
        draggedView.draw(c);
        c.restoreToCount(save);
    }
}
