package ru.noties.markwon.image.okhttp;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int markwon_drawables_scheduler = 2131296547;

        private id() {
        }
    }
}
