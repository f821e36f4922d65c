/*
 * Packs a playback command for MusicViewModel into a Runnable. The constructor stores the view
 * model and an integer code, and run later passes that code to the matching companion action, so
 * this one class serves for every control.
 */
package com.brasatia.music.ui;

public final class ViewModelTask implements Runnable {
    /** Selects which view-model task this runnable performs. */
    public final int action;
    public final MusicViewModel viewModel;

    /**
     * The code isn't checked here, and the fields are final, so an instance always performs the
     * same command each time it runs.
     */
    public ViewModelTask(MusicViewModel viewModel, int action) {
        this.action = action;
        this.viewModel = viewModel;
    }

    /**
     * Each call dispatches again, so posting the same instance twice performs its action twice.
     */
    @Override
    public final void run() {
        // Codes 0 to 5 each pick a task, with 5 mapped to ToggleFavoriteAction; any other value,
        // negative included, runs StopPlaybackAction.
        switch (this.action) {
            case 0:
                PlayAction.Companion.play(this.viewModel);
                return;
            case 1:
                PauseAction.Companion.pause(this.viewModel);
                return;
            case 2:
                ToggleAction.Companion.toggle(this.viewModel);
                return;
            case 3:
                PlayNextAction.Companion.playNext(this.viewModel);
                return;
            case 4:
                PlayPrevAction.Companion.playPrev(this.viewModel);
                return;
            case 5:
                ToggleFavoriteAction.Companion.toggleFavorite(this.viewModel);
                return;
            default:
                StopPlaybackAction.Companion.stopPlayback(this.viewModel);
                return;
        }
    }
}
