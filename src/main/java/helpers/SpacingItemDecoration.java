/*
 * Sets only the bottom offset of each row: space, or lastSpace for the row at the adapter's last
 * position.
 */
package helpers;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts a space after each row, and a larger one after the last row.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;
    private final int lastSpace;

    public SpacingItemDecoration(int space, int lastSpace) {
        this.space = space;
        this.lastSpace = lastSpace;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // With 5 items, the row at position 4 gets lastSpace, and positions 0 to 3 get space.
        boolean last = parent.getChildAdapterPosition(view) == state.getItemCount() - 1;
        outRect.bottom = last ? lastSpace : space;
    }
}
