/*
 * Uses the motion screen's behaviour unchanged, under this package's class name.
 */
package com.miretra.myevents;

import com.miretra.api.components.MotionActivity;

public class Motion extends MotionActivity {
}
