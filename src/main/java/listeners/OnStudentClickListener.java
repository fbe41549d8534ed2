/*
 * Callbacks for a tap and a long press on a row, given the row's view and adapter position.
 */
package listeners;

import android.view.View;

public interface OnStudentClickListener {

    void onStudentClick(View view, int position);

    void onStudentLongClick(View view, int position);
}
