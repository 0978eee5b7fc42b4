/*
 * Lists surveys under sticky section headers and shows, for each, the current user's own vote as
 * an experience image. Both header methods and getView fill a missing subject or label from
 * GlobalData and write it back into the Survey object, so later calls reuse it. Surveys sharing a
 * header id are grouped under one header by the sticky list. A survey with no subject gets header
 * id 0 and a collapsed header.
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
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SurveyExperienceAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    ArrayList<Survey> surveys = null;
    LayoutInflater inflater = null;

    /**
     * Text color for rows that have a vote; rows without one use white.
     */
    private int color;

    public SurveyExperienceAdapter (ArrayList<Survey> surveys, LayoutInflater inflater, int color) {
        this.surveys = surveys;
        this.inflater = inflater;
        this.color = color;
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
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        final Survey survey = surveys.get(position);
        HeaderHolder holder = null;

        if (convertView == null) {
            holder = new HeaderHolder();
            // The padding from the inflated layout is saved once per view, because a header used
            // for an empty subject is set to zero padding and needs these values back when reused.
            convertView = inflater.inflate(R.layout.survey_vote_header, parent, false);
            holder.name = (TextView) convertView.findViewById(R.id.surveyName);
            holder.paddingLeft = convertView.getPaddingLeft();
            holder.paddingTop = convertView.getPaddingTop();
            holder.paddingRight = convertView.getPaddingRight();
            holder.paddingBottom = convertView.getPaddingBottom();
            convertView.setTag(holder);
        }
        else{
            holder = (HeaderHolder)convertView.getTag();
        }

        // The lookup happens only while the subject is null, so an empty-string subject is kept
        // and not looked up again.
        if (survey.getSubject() == null) {
            survey.setSubject(GlobalData.getInstance().getSurveySubject(survey.getSurveyId()));
        }

        // A header view is hidden when the subject is empty and made visible again, with its
        // original padding, when reused for a non-empty subject.
        if (survey.getSubject() == null || survey.getSubject().isEmpty()) {
            convertView.setPadding(0, 0, 0, 0);
            holder.name.setVisibility(View.GONE);
        }
        else {
            convertView.setPadding(holder.paddingLeft, holder.paddingTop, holder.paddingRight, holder.paddingBottom);
            holder.name.setVisibility(View.VISIBLE);
            holder.name.setText(AppUtils.translate(inflater.getContext(), survey.getSubject()));
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        Survey survey = surveys.get(position);
        if (survey.getSubject() == null) {
            survey.setSubject(GlobalData.getInstance().getSurveySubject(survey.getSurveyId()));
        }

        // A subject such as "topic_12" gives header id 12; with no underscore lastIndexOf returns
        // -1 and the whole subject is parsed, and a suffix that is not a number makes Long.valueOf
        // throw NumberFormatException.
        String subject = survey.getSubject();
        // Missing and empty subjects all map to 0, the id whose header getHeaderView draws
        // collapsed.
        if (subject == null || subject.isEmpty()) {
            return 0;
        }

        // the header id is the number after the last underscore of the subject key
        return Long.valueOf(subject.substring(subject.lastIndexOf("_") + 1));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Survey survey = surveys.get(position);
        ExperienceRowHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.survay_vote_row, null);
            holder = new ExperienceRowHolder();
            holder.name = (TextView) convertView.findViewById(R.id.surveyName);
            holder.experience = (ImageView)convertView.findViewById(R.id.experienceImage);

            convertView.setTag(holder);
        }
        else{
            holder = (ExperienceRowHolder)convertView.getTag();
        }

        // The bound survey is kept in the public holder so code holding the row view can read it
        // back through getTag.
        holder.survey = survey;

        if (survey.getLabel() == null) {
            survey.setLabel(GlobalData.getInstance().getSurveyName(survey.getSurveyId()));
        }

        holder.name.setText(survey.getLabel());

        // A vote of 0 means not voted: the image is INVISIBLE, so it still takes its space and the
        // label stays aligned, and the label turns white; votes 1 to 3 pick the matching
        // experience drawable and the adapter's color.
        if (survey.getMyVote() == 0) {
            holder.experience.setVisibility(View.INVISIBLE);
            holder.name.setTextColor(inflater.getContext().getResources().getColor(R.color.white));
        }
        else {
            holder.experience.setVisibility(View.VISIBLE);
            if (survey.getMyVote() == 1) {
                holder.experience.setImageResource(R.drawable.experience_1);
            }

            if (survey.getMyVote() == 2) {
                holder.experience.setImageResource(R.drawable.experience_2);
            }

            if (survey.getMyVote() == 3) {
                holder.experience.setImageResource(R.drawable.experience_3);
            }

            holder.name.setTextColor(color);
        }



        return convertView;
    }

    private class HeaderHolder {
        TextView name;
        int paddingLeft;
        int paddingTop;
        int paddingRight;
        int paddingBottom;
    }

    /**
     * Public so callers outside the adapter can cast a row's tag to it and read the survey.
     */
    public class ExperienceRowHolder {
        TextView name;
        ImageView experience;
        public Survey survey;
    }
}
