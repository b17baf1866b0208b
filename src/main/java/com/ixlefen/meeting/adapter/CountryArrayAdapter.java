/*
 * Draws rows for a country spinner with the same row layout for the closed view and the drop-down.
 * Row 0 is a worldwide entry, and any later row n reads entry n - 1 of the country_name and
 * country_code arrays, where the code names a flag drawable. The row count comes from the list
 * given to the constructor, while names and flags come only from the arrays. Row views are
 * recycled, and each keeps its holder in its tag.
 */
package com.ixlefen.meeting.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.everytalk.v01.R;

import java.util.List;

public class CountryArrayAdapter extends ArrayAdapter<String> {

    private String[] countryNames;

    private String[] countryCodes;

    private Context context;

    public CountryArrayAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);

        this.context = context;
        // The arrays are read once and are indexed together: entry i of both describes the same
        // country.
        this.countryNames = this.context.getResources().getStringArray(R.array.country_name);
        this.countryCodes = this.context.getResources().getStringArray(R.array.country_code);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent);
    }

    public View getItemView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder = null;

        // A new row is inflated and bound once, while a recycled row reuses its tagged holder, so
        // ButterKnife runs once per row view.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_country_spinner_dropdown_item, parent, false);
            holder = new ItemViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        holder.bind(position);
        return convertView;
    }

    class ItemViewHolder {
        @BindView(R.id.ivFlag)
        public ImageView ivFlag;

        @BindView(R.id.tvName)
        public TextView tvName;

        public ItemViewHolder(View view) {
            ButterKnife.bind(this, view);
        }

        // Position 0 is the worldwide entry; the rest map onto the country arrays
        void bind(int position) {
            if (position == 0) {
                ivFlag.setImageResource(R.drawable.world);
                tvName.setText(context.getString(R.string.world_wide));
            } else {
                try {
                    // Position 3 reads countryCodes[2] as a drawable name in this package. If the
                    // lookup throws NotFoundException, the error is logged and the name is still
                    // set.
                    ivFlag.setImageResource(context.getResources().getIdentifier(countryCodes[position - 1], "drawable", context.getPackageName()));
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                tvName.setText(countryNames[position - 1]);
            }
        }
    }
}
