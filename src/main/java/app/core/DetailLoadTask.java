package app.core;

import quavilia.hot.anime.girls.DetailFragment;

/**
 * Reads whether the shown file is a favorite, off the main thread, and sets the button.
 */
public class DetailLoadTask implements Runnable {
    public DetailFragment detail;

    public DetailLoadTask(DetailFragment detail) {
        this.detail = detail;
    }

    @Override
    public void run() {
        String favorite = WallpaperDatabase.getInstance(detail.context).getFavorite(detail.filename);
        detail.wasFavorite = favorite != null && favorite.length() > 0;
        detail.messageHandler.post(new Runnable() {
            @Override
            public void run() {
                detail.setFavoriteSelected(detail.wasFavorite);
            }
        });
    }
}
