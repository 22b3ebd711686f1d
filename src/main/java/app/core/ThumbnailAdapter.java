/*
 * Shows one grid page from the 48-item block the fragment queried. setPage turns the page index
 * into a start position inside the block. getCount, getItem and getItemId read up to 8 items from
 * that position. Each cell is a recycled or newly inflated thumbnail view, sized from
 * DisplayConfig and pointed at the thumbnail URL on the current server.
 */
package app.core;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import quavilia.hot.anime.girls.GUtil;
import quavilia.hot.anime.girls.R;
import quavilia.hot.anime.girls.ThumbnailDraweeView;
import quavilia.hot.anime.girls.ThumbnailsGridSuperFragment;

import java.util.ArrayList;

/**
 * Shows one page, 8 items, of the 48-item block that the fragment queried.
 */
public class ThumbnailAdapter extends BaseAdapter {
    public ThumbnailsGridSuperFragment fragment;
    public ArrayList<WallpaperItem> items;
    public int start = 0;

    public ThumbnailAdapter(ThumbnailsGridSuperFragment fragment, ArrayList<WallpaperItem> items) {
        this.fragment = fragment;
        this.items = items;
        setPage(fragment.pageIndex);
    }

    public void setPage(int pageIndex) {
        // Example: page 7 gives 56 % 48 = 8, so items 8 to 15 of the block; page 6 gives 0, the
        // first page of the next block.
        start = pageIndex * 8 % 48;
    }

    @Override
    public int getCount() {
        // Clamped at both ends: a block of 20 items on start 16 shows 4; a start past the end
        // shows 0 instead of a negative count.
        return Math.max(0, Math.min(8, items.size() - start));
    }

    @Override
    public Object getItem(int position) {
        return items.get(start + position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position inside the block, so the same ids come back in every block.
        return start + position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ThumbnailDraweeView view = (ThumbnailDraweeView) convertView;
        if (view == null) {
            view = (ThumbnailDraweeView) LayoutInflater.from(parent.getContext()).inflate(R.layout.thumbnail_item, parent, false);
            // Set only on inflation; recycled views keep the size they were given then.
            view.setLayoutParams(new AbsListView.LayoutParams(DisplayConfig.smallWidth, DisplayConfig.smallHeight));
        }
        String filename = ((WallpaperItem) getItem(position)).filename;
        view.setPhotoUri(Uri.parse(GUtil.getInstance(fragment.context).thumbnailUrl(filename, DisplayConfig.currentServer)), fragment);
        return view;
    }
}
