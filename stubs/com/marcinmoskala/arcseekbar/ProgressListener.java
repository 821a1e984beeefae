// Replacement for the ArcSeekBar library (not served): called with the bar's progress.
package com.marcinmoskala.arcseekbar;

public interface ProgressListener {
    void invoke(int progress);
}
