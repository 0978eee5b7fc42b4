/*
 * Shows surveys as rows with a check mark and lets the user pick at most one of them by tapping.
 * The selection lives in a list supplied by the caller and is edited in place, so the caller sees
 * the choice directly. After each tap the adapter redraws its rows and calls the RefreshListener.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrorel.social_core_lib.entities.Survey;
import com.pelrorel.social_core_lib.interfaces.RefreshListener;

import java.util.ArrayList;

public class SurveySelectAdapter extends BaseAdapter {
    private ArrayList<Survey> surveys = null;
    /**
     * Owned by the caller and changed by the click handler; after any tap it holds zero or one
     * survey.
     */
    private ArrayList<Survey> selectedSurveys = null;
    private LayoutInflater inflater = null;

    private RefreshListener listener;

    public SurveySelectAdapter (ArrayList<Survey> surveys, ArrayList<Survey> selectedSurveys, LayoutInflater inflater, RefreshListener listener) {
        this.surveys = surveys;
        this.inflater = inflater;
        this.selectedSurveys = selectedSurveys;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return surveys.size();
    }

    @Override
    public Object getItem(int position) {
        return surveys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Survey survey = this.surveys.get(position);
        RowHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.template_general_list_row, null);
            holder = new RowHolder();

            holder.text = (TextView)convertView.findViewById(R.id.text);
            holder.extraText = (TextView)convertView.findViewById(R.id.extraText);
            holder.checkIcon = (ImageView)convertView.findViewById(R.id.v);

            convertView.setTag(holder);
        }
        else{
            holder = (RowHolder)convertView.getTag();
        }

        holder.text.setText(survey.getLabel());

        // Selection is matched by survey id, not object identity, so a different object with the
        // same id in the selected list still checks the row.
        if (isSelected(survey)) {
            holder.checkIcon.setVisibility(View.VISIBLE);
            holder.text.setTextColor(inflater.getContext().getResources().getColor(R.color.white));
        }
        else {
            holder.checkIcon.setVisibility(View.INVISIBLE);
            holder.text.setTextColor(inflater.getContext().getResources().getColor(R.color.medium_body));
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping toggles a single selection: with A selected, tapping B replaces it with
                // B, and tapping B again empties the list.
                if (selectedSurveys.isEmpty()) {
                    selectedSurveys.add(survey);
                }
                else {
                    if (selectedSurveys.get(0).getSurveyId() != survey.getSurveyId()) {
                        selectedSurveys.clear();
                        selectedSurveys.add(survey);
                    }
                    else {
                        selectedSurveys.clear();

                    }
                }

                // Redraws every row so the previous check mark is cleared, then tells the listener
                // the selection changed.
                notifyDataSetChanged();

                if (listener != null) {
                    listener.onRefresh();
                }
            }
        });

        return convertView;
    }

    /**
     * Linear scan of the selected list, comparing survey ids.
     */
    private boolean isSelected (Survey survey) {
        for (Survey surv : selectedSurveys) {
            if (surv.getSurveyId() == survey.getSurveyId()) {
                return true;
            }
        }

        return false;
    }

    public class RowHolder {
        TextView text;
        TextView extraText;
        ImageView checkIcon;
    }
}
