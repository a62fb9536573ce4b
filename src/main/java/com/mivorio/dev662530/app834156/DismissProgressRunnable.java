package com.mivorio.dev662530.app834156;

/**
 * Removes Audio369881's progress dialog (3) when there is no track whose info is pending.
 */
final class DismissProgressRunnable implements Runnable {
    private final Audio369881 audio;

    DismissProgressRunnable(Audio369881 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
    }
}
