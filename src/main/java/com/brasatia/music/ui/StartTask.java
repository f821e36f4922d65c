/*
 * Wraps a progress update for MusicViewModel in a Runnable so it can be posted and run later; run
 * hands the stored progress and offset to one of two handlers.
 */
package com.brasatia.music.ui;

public final class StartTask implements Runnable {
    /** Selects which progress handler this runnable calls. */
    public final int action;
    public final MusicViewModel viewModel;
    public final float progress;
    public final long offset;

    public StartTask(MusicViewModel viewModel, float progress, long offset, int action) {
        this.action = action;
        this.viewModel = viewModel;
        this.progress = progress;
        this.offset = offset;
    }

    @Override
    public final void run() {
        // Only action 0 reaches postPrepareProgress; every other value, negative ones included,
        // goes to postProgress.
        switch (this.action) {
            case 0:
                MusicViewModelKt.postPrepareProgress(this.viewModel, this.progress, this.offset);
                return;
            default:
                MusicViewModelKt.postProgress(this.viewModel, this.progress, this.offset);
                return;
        }
    }
}
