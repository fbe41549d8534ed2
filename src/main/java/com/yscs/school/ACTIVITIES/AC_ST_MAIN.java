/*
 * An empty AppCompatActivity that a tap on a student row starts with that student's extras.
 */
package com.yscs.school.ACTIVITIES;

import androidx.appcompat.app.AppCompatActivity;

public class AC_ST_MAIN extends AppCompatActivity {
}
