/*
 * Drop-down adapter that lists strings and filters them by case-insensitive substring match.
 * tempItems holds a copy of the full list taken at construction, and every filter pass searches
 * that copy. The matches are then written in place into items, which is the caller's own list and
 * the one getView and getCount read. Rows are coloured with the current Themes suggestion colours.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

class SuggestionsAdapter extends ArrayAdapter<String> {

    private List<String> items, tempItems, suggestions;
    private Context context;

    public SuggestionsAdapter(Context context, List<String> items) {
        super(context, -1, items);
        this.context = context;
        // The caller's list itself is kept, so it is cleared and refilled on each filter pass.
        this.items = items;
        // The copy is taken once here, so later changes to the caller's list do not change what
        // can be matched.
        tempItems = new ArrayList<>(items);
        suggestions = new ArrayList<>();
    }

    @Override
    public int getCount() {
        // The count follows items, which shrinks to the matches after filtering.
        return items.size();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        ViewHolder holder;

        // A new row is inflated only when there is no recycled view; otherwise the holder stored
        // in its tag is reused.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.song_shortcuts_list_row, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        TextView tv = holder.tv;
        // Colours are applied on every bind, so a recycled row takes the current theme values.
        tv.setTextColor(Themes.SUGGESTION_TEXT_COLOR);
        tv.setText(items.get(position));

        convertView.setBackgroundColor(Themes.SUGGESTION_BACKGROUND_COLOR);

        return convertView;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Turns a chosen suggestion back into the text placed in the input field.
                return (String) resultValue;
            }

            @Override
            protected FilterResults performFiltering(@Nullable CharSequence constraint) {
                // Example: the constraint "lo" matches "Hello" because "hello" contains "lo". A
                // null constraint gives empty results with count 0.
                if (constraint != null) {

                    List<String> suggestions = new ArrayList<>();

                    for (String item : tempItems) {

                        if (item.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            suggestions.add(item);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = suggestions;
                    results.count = suggestions.size();
                    return results;
                } else
                    return new FilterResults();
            }

            @Override
            protected void publishResults(@Nullable CharSequence constraint, FilterResults results) {

                if (results == null) {
                    notifyDataSetInvalidated();
                } else {
                    // A count of 0 clears items, so after a null constraint or no match the
                    // drop-down shows no rows.
                    if (results.count > 0) {
                        items.clear();
                        // Replaces the contents of the shared list rather than the reference, so
                        // the base ArrayAdapter sees the same entries.
                        items.addAll((ArrayList<String>) results.values);
                        notifyDataSetChanged();
                    } else {
                        items.clear();
                        notifyDataSetInvalidated();
                    }
                }


            }
        };
    }

    /**
     * Keeps the row's text view so getView does not look it up again.
     */
    class ViewHolder {
        private TextView tv;

        ViewHolder(View v) {

            tv = (TextView) v.findViewById(R.id.textView17);
        }
    }

}
