/*
 * Launcher activity. It shows ac_main and adds StudentListFragment into fragment_container.
 * STU_COUNT shows the student count stored under STU_LIST_COUNT in the default preferences, or 0
 * when that key is absent.
 */
package com.yscs.school.ACTIVITIES;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.yscs.alresala.R;

import app.students.StudentListFragment;

/**
 * The launcher: the count of the user's students above the students list.
 */
public class AC_MAIN extends AppCompatActivity {

    private TextView countView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_main);
        countView = findViewById(R.id.STU_COUNT);
        // The fragment is added only on first creation: after a recreation the fragment manager
        // restores it, and adding it again would stack a second one.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, StudentListFragment.newInstance())
                    .commit();
        refreshStudentsCount();
    }

    public void refreshStudentsCount() {
        int count = PreferenceManager.getDefaultSharedPreferences(this).getInt("STU_LIST_COUNT", 0);
        countView.setText(getString(R.string.students_count, count));
    }
}
