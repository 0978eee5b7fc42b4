/*
 * Declares the fixed set of response kinds a callback can report, covering session start and
 * restart, definitions, visits, goals, events and display notices.
 */
package com.lorrino.provider.callback;

public enum LorrinoResponseType {
    SESSION_STARTED,
    CASE_DEFINE,
    DYNAMIC_OBJECT_DEFINE, CASE_VISIT,
    DYNAMIC_OBJECT_VISIT,
    TAKE_SNAPHOT,
    GOAL_REACH,
    ACTION_DEFINE,
    MOMENT_DEFINE,
    RETURN_CONTEXT,
    CALL_GOAL_REACHED,
    EVENT,
    SHARE_USER_INFO,
    EXPERIENCE_VISIT,
    SESSION_RESTARTED,
    LAUNCH_MOMENT,
    APP_TRIGGERS_DEFINED,
    APP_TRIGGER_DISPLAYED, ON_LAUNCH_DISPLAYED,
}
