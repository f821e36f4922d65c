package com.brasatia.music.ui;

/**
 * One Runnable class shared by several view-model tasks; action picks which one runs.
 */
public final class ViewModelTask implements Runnable {
    /** Selects which view-model task this runnable performs. */
    public final int action;
    public final MusicViewModel viewModel;

    public ViewModelTask(MusicViewModel viewModel, int action) {
        this.action = action;
        this.viewModel = viewModel;
    }

    @Override
    public final void run() {
        // Codes 0 to 5 each pick a task, with 5 mapped to MusicViewModel$7; any other value,
        // negative included, runs MusicViewModel$9.
        switch (this.action) {
            case 0:
                MusicViewModel$1.play2(this.viewModel);
                return;
            case 1:
                MusicViewModel$2.run(this.viewModel);
                return;
            case 2:
                MusicViewModel$3.run(this.viewModel);
                return;
            case 3:
                MusicViewModel$4.run(this.viewModel);
                return;
            case 4:
                MusicViewModel$5.run(this.viewModel);
                return;
            case 5:
                MusicViewModel$7.run(this.viewModel);
                return;
            default:
                MusicViewModel$9.run(this.viewModel);
                return;
        }
    }
}
