/*
 * Shows survey results grouped under sticky subject headers, each row giving the survey label with
 * its total vote count and the share of three-, two- and one-star votes. Subjects missing from a
 * Survey are looked up in GlobalData and stored back into it. An empty subject gets a collapsed
 * header, and header ids come from the number after the last underscore of the subject. getView
 * computes the total and the percentages each time it binds a row.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelrorel.social_core_lib.entities.Survey;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SurveyVoteAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    ArrayList<Survey> surveys = null;
    LayoutInflater inflater = null;


    public SurveyVoteAdapter (ArrayList<Survey> surveys, LayoutInflater inflater) {
        this.surveys = surveys;
        this.inflater = inflater;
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
            // Inflated against the parent but not attached, so the header root's layout parameters
            // apply; its original padding is stored for restoring after a collapsed use.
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

        // Looked up only while null; an empty subject is kept as it is.
        if (survey.getSubject() == null) {
            survey.setSubject(GlobalData.getInstance().getSurveySubject(survey.getSurveyId()));
        }

        // A survey with no subject gets a collapsed header; since views are recycled, a reused
        // header gets its original padding and visibility back when a subject is shown.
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

        // For "subject_7" the id is 7; without an underscore the whole subject is parsed, and a
        // non-numeric suffix makes Long.valueOf throw NumberFormatException.
        String subject = survey.getSubject();
        if (subject == null || subject.isEmpty()) {
            return 0;
        }

        // the header id is the number after the last underscore of the subject key
        return Long.valueOf(subject.substring(subject.lastIndexOf("_") + 1));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Survey survey = surveys.get(position);
        VoteRowHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.survay_display_row, null);
            holder = new VoteRowHolder();
            holder.name = (TextView) convertView.findViewById(R.id.surveyName);
            holder.threeStarVotes = (TextView)convertView.findViewById(R.id.threeStarVotes);
            holder.twoStarVotes = (TextView)convertView.findViewById(R.id.twoStarVotes);
            holder.oneStarVotes = (TextView)convertView.findViewById(R.id.oneStarVotes);

            convertView.setTag(holder);
        }
        else{
            holder = (VoteRowHolder)convertView.getTag();
        }

        Context ctx = inflater.getContext();
        holder.survey = survey;

        // With 4 one-star, 1 two-star and 0 three-star votes the total is 5, and the row reads the
        // label followed by " (5)".
        int totalVote = survey.getOneStarCount() + survey.getTwoStarCount() + survey.getThreeStarCount();
        // Locale.US fixes the grouping, so 1234 votes show as "1,234" whatever the device locale.
        String text = survey.getLabel() + " (" + NumberFormat.getNumberInstance(Locale.US).format(totalVote) + ")";
        SpannableString spannableString = new SpannableString(text);
        // The span starts at the end of the label, so only the " (total)" part takes the dark body
        // color.
        spannableString.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.dark_body)), survey.getLabel().length(),
                text.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // These sizes are set in scaled pixels on every bind, overriding what the layout defines.
        holder.name.setTextSize(15);
        holder.name.setText(spannableString);
        holder.threeStarVotes.setTextSize(15);
        holder.twoStarVotes.setTextSize(15);
        holder.oneStarVotes.setTextSize(15);
        // Each share is rounded on its own, so the three need not add to 100: counts of 1, 1 and 1
        // give 33% each, 99 in all; with no votes a dash replaces each value and no division
        // happens.
        if (totalVote != 0) {
            holder.threeStarVotes.setText(Math.round(((float) survey.getThreeStarCount() / totalVote * 100)) + "%");
            holder.twoStarVotes.setText(Math.round(((float) survey.getTwoStarCount() / totalVote * 100)) + "%");
            holder.oneStarVotes.setText(Math.round(((float) survey.getOneStarCount() / totalVote * 100)) + "%");
        }
        else {
            holder.threeStarVotes.setText("-");
            holder.twoStarVotes.setText("-");
            holder.oneStarVotes.setText("-");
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
     * Public so code holding a row view can read the bound survey from its tag.
     */
    public class VoteRowHolder {
        TextView name;
        TextView threeStarVotes;
        TextView twoStarVotes;
        TextView oneStarVotes;
        public Survey survey;
    }

}
