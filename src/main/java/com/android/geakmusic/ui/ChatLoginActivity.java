/*
 * Declares an empty class with no fields, methods or base class.
 */
package com.android.geakmusic.ui;

public class ChatLoginActivity {

}
