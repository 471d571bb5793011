/*
 * Renders PropertyItem entries as list rows showing a title and a summary. It reuses a recycled
 * row when given one and otherwise inflates the layout passed at construction.
 */
package yo.host.ui.location.properties;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import rs.lib.android.ui.PropertyItem;

import yo.app.R;

public class PropertyListAdapter extends ArrayAdapter<PropertyItem> {
   private int myResource;
   private LayoutInflater myInflater;

   /**
    * The layout must contain TextViews with the ids title and summary.
    */
   public PropertyListAdapter(Context context, int myResource, List<PropertyItem> list) {
      super(context, myResource, list);
      this.myResource = myResource;
      this.myInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (convertView == null) {
         view = this.myInflater.inflate(this.myResource, parent, false);
      }

      PropertyItem item = this.getItem(position);
      ((TextView)view.findViewById(R.id.title)).setText(item.title);
      CharSequence summary = item.summary;
      // A null summary is shown as empty text, so a reused row never keeps the previous item's
      // summary.
      if (summary == null) {
         summary = "";
      }

      ((TextView)view.findViewById(R.id.summary)).setText(summary);
      // The row's tag holds the item it now shows.
      view.setTag(item);
      return view;
   }
}
