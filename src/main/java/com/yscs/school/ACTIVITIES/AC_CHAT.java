/*
 * An empty AppCompatActivity that the students sheet's messages entry starts with chat extras.
 */
package com.yscs.school.ACTIVITIES;

import androidx.appcompat.app.AppCompatActivity;

public class AC_CHAT extends AppCompatActivity {
}
