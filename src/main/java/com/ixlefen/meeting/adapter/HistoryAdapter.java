/*
 * Shows call history entries in a RecyclerView, one item_history_list row each, with a date, a
 * title and a signed, coloured value. The list is read by reference, and the context captured when
 * a row is created is reused during binding to resolve colours.
 */
package com.ixlefen.meeting.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.everytalk.v01.R;
import com.ixlefen.meeting.data.CallHistory;
import com.ixlefen.meeting.utils.StringUtils;

import java.text.NumberFormat;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>
{
	private Context context;

	private final List<CallHistory> items;

	public HistoryAdapter(List<CallHistory> items)
	{
		this.items = items;
	}

	@NonNull
	@Override
	public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		// Stored for onBindViewHolder; RecyclerView always creates a holder before binding one, so
		// context is set by the time colours are looked up.
		context = parent.getContext();

		View view = LayoutInflater.from(context).inflate(R.layout.item_history_list, parent, false);

		return new HistoryViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position)
	{
		holder.item = items.get(position);

		holder.dateView.setText(holder.item.date);

		// A non-empty desc takes the place of the title.
		if( ! StringUtils.isEmpty(holder.item.desc) )
			holder.titleView.setText(holder.item.desc);
		else
			holder.titleView.setText(holder.item.title);

		// Only positive values get a "+"; negative ones keep the formatter's own minus sign and
		// zero shows plain. For example, 1500 becomes "+1,500" in a locale that groups with
		// commas.
		holder.valueView.setText( (holder.item.value>0 ? "+" : "") + NumberFormat.getNumberInstance().format(holder.item.value) );

		// Values above zero use female_color, while zero and negative values use male_color.
		holder.valueView.setTextColor( (holder.item.value>0) ?
			context.getResources().getColor(R.color.female_color) :	context.getResources().getColor(R.color.male_color)
		);
	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}

	public class HistoryViewHolder extends RecyclerView.ViewHolder
	{
		public final View itemView;

		public final TextView dateView;
		public final TextView titleView;
		public final TextView valueView;

		public CallHistory item;

		public HistoryViewHolder(View view)
		{
			super(view);

			itemView = view;

			dateView = view.findViewById(R.id.tvDate);
			titleView = view.findViewById(R.id.tvTitle);
			valueView = view.findViewById(R.id.tvValue);
		}

		@Override
		public String toString()
		{
			return super.toString();
		}
	}

}
