/*
 * Adapts a list of OverflowMenuItem objects to list rows. The item type picks the layout: 1 is a
 * separator, 2 an ad, 3 a call to action and any other value the default. getView fills title,
 * summary, ad mark, icon or emoji only for types 0, 2 and 3. getItemViewType and getViewTypeCount
 * make the list recycle a row only into an item of the same type, which is why getView reuses
 * convertView without checking its layout.
 */
package yo.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.platform.DrawableUtils;

import rs.lib.mp.Diagnostics;
import rs.lib.mp.locale.Localization;

import yo.app.R;
import yo.host.HostApp;

/**
 * Adapter class for the overflow menu.
 *
 */
class OverflowMenuAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Types must stay in 0..3, because a view type has to be below getViewTypeCount.
     */
    private final ArrayList<OverflowMenuItem> items;
    private final Activity activity;

    public OverflowMenuAdapter(Activity activity, ArrayList<OverflowMenuItem> menuItems) {
        this.activity = activity;
        this.items = menuItems;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private View createItemView(ViewGroup parent, int type) {
		switch (type) {
		case 1: // separator
			return inflater.inflate(R.layout.overflow_menu_list_separator, parent, false);
		case 2: // ad
			return inflater.inflate(R.layout.fb_reader_menu_list_item, parent, false);
            // Same layout as the default; getView adds the styling.
            case 3: // call to action
                return inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
		default:
			return inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
        return items.get(position).id;
	}

	@Override
	public int getItemViewType(int position) {
        return items.get(position).type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        OverflowMenuItem e = items.get(position);
		View itemView;
		
		if ( convertView == null ) {
			itemView = createItemView(parent, e.type);
		} else {
			itemView = convertView;
		}
		
		// A null activity is reported, and the view is returned unfilled.
		if(activity == null) {
			Diagnostics.reporter.report(new RuntimeException("Activity null"));
			return itemView;
		}
		
		// Separators are returned without binding.
		if(e.type == 0 || e.type == 2 || e.type == 3) {
			TextView titleLabel = itemView.findViewById(R.id.title);
			TextView summaryLabel = itemView.findViewById(R.id.summary);
			ImageView iconImg = itemView.findViewById(R.id.icon);
			TextView emojiLabel = itemView.findViewById(R.id.emoji);
            // Call-to-action rows get a white bold title on a fixed background color.
            if (e.type == 3) {
                titleLabel.setTextColor(Color.WHITE);
                titleLabel.setTypeface(null, Typeface.BOLD);
            }
            if (e.type == 3) {
                itemView.setBackgroundColor(0xff6e9c45);
            }
			titleLabel.setText(e.title);
			if(summaryLabel != null) {
				summaryLabel.setText(e.summary);
			}
			// Id 16 also gets the ad mark, unless a setting turns that off.
			boolean isAdNotification = e.id == 16
					&& !HostApp.get().getSettings().getBoolean("overflow_notification_not_ad");

            if (e.type == 2 || isAdNotification) {
                TextView label = itemView.findViewById(R.id.ad_mark);
                if (label != null) {
                    String translation = Localization.get("Advertising");
                    // The short label is used only when localization returns the English text
                    // unchanged; a real translation is kept.
                    if (("Advertising").equals(translation)) {
                        // use a short label
                        translation = "Ad";
                    }
                    label.setText(translation);
                }
            }

			// An item with an emoji hides the icon and shows the emoji label.
			iconImg.setVisibility(e.emoji == null ? View.VISIBLE : View.GONE);
			if (emojiLabel != null) {
				emojiLabel.setVisibility(e.emoji == null ? View.GONE : View.VISIBLE);
			}
			// if iconRes is not -1, display an icon
			if (e.iconRes != -1) {
				// Only type-0 items without noTint and with an id other than 101 or 16 are tinted
				// with the default color.
				if (e.noTint || e.type != 0 || e.id == 101 || e.id == 16) {
					//use the icon's own colors
					iconImg.setImageResource(e.iconRes);
				}
				else {
					//tint icon with a default color
                    iconImg.setImageDrawable(DrawableUtils.getTintedDrawableByColorRes(activity, e.iconRes, R.color.default_icon_color));
				}
			} else {
				// if no icon is set, check for an emoji
                if (e.emoji != null && emojiLabel != null) {
                    emojiLabel.setText(e.emoji);
				} else {
					// else no icon and no emoji
					iconImg.setImageDrawable(null);
				}
			}
		}

		return itemView;
	}
	
	@Override
	public int getViewTypeCount() {
        // Must exceed every type value used by the items.
        return 4;
    }
}
