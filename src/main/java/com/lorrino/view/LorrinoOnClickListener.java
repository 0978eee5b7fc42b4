/*
 * Click handler that forwards a tap to a MomentUtils, first reporting the stored context map and
 * then each effect the stored Action asks for. Nothing happens until setMomentUtils supplies a
 * non-null helper.
 */
package com.lorrino.view;

import android.view.View;

import com.lorrino.network.model.response.Action;

import java.util.Map;

public class LorrinoOnClickListener implements View.OnClickListener {
	
	private Action action;
	private MomentUtils momentUtils;
	private Map<String, Object> context;
	
	public Map<String, Object> getContext() {
		return context;
	}

	public void setContext(Map<String, Object> context) {
		this.context = context;
	}

	public void setMomentUtils(MomentUtils momentUtils) {
		this.momentUtils = momentUtils;
	}
	
	public void setAction(Action action) {
		this.action = action;
	}

	@Override
	public void onClick(View v) {
		// The checks are independent and run in a fixed order: click report, goal, dismissal,
		// event, third-party analytics, then moment launch, so one click can trigger several of
		// them.
		if (momentUtils != null) {
			if (context != null) {
				momentUtils.notifyObserversAboutButtonClick(context);
			}
			if (action != null && action.c) {
				momentUtils.notifyObserversAndCallGoalReached();
			}
			if (action != null && action.em) {
				momentUtils.dismissMoment();
			}
			if (action != null && action.e != null) {
				momentUtils.notifyObserversAboutEvent(action.e);
			}
			if (action != null &&  action.e3pa != null) {
				momentUtils.performThirdPartyAnalytics(action.e3pa);
			}
			if (action != null && action.mn != null) {
				momentUtils.notifyObserversAboutLaunchMoment(action.mn);
			}				
		}
	}

}
