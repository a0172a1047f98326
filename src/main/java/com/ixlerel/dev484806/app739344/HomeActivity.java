/*
 * Builds the launcher grid from two parallel string arrays: home_tile_classes gives the activity
 * to open and home_tile_titles the label, entry by entry. The adapter is an anonymous inner class
 * over those arrays. Each tap starts the class named at that position, inside this app's package.
 */
package com.ixlerel.dev484806.app739344;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's start: one tile per player screen; a tap opens that screen.
 */
public class HomeActivity extends AndromoActivity {

	@Override
	protected void setContentView() {
		setContentView(R.layout.home_main);
		final String[] classes = getResources().getStringArray(R.array.home_tile_classes);
		final String[] titles = getResources().getStringArray(R.array.home_tile_titles);
		RecyclerView grid = findViewById(R.id.recycler);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.home_columns)));
		grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				// ViewHolder is abstract, so an empty anonymous subclass wraps the inflated tile.
				return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
						.inflate(R.layout.home_tile, parent, false)) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
				((TextView) holder.itemView).setText(titles[position]);
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent().setClassName(HomeActivity.this, classes[position]));
					}
				});
			}

			@Override
			public int getItemCount() {
				// The count follows classes, so titles must have at least as many entries.
				return classes.length;
			}
		});
	}
}
