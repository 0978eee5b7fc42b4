package com.pelrorel.social_core_lib.api;

import android.content.Context;
import android.util.Log;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.chatutils.ChatCache;
import com.pelrorel.social_core_lib.chatutils.ChatConversation;
import com.pelrorel.social_core_lib.chatutils.FetchRecord;
import com.pelrorel.social_core_lib.chatutils.PublicGroup;
import com.pelrorel.social_core_lib.chatutils.PublicGroupCategory;
import com.pelrorel.social_core_lib.entities.Competition;
import com.pelrorel.social_core_lib.entities.Event;
import com.pelrorel.social_core_lib.entities.EventImage;
import com.pelrorel.social_core_lib.entities.FaqContent;
import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.entities.FileUploadCategory;
import com.pelrorel.social_core_lib.entities.GroupSearchResult;
import com.pelrorel.social_core_lib.entities.LocalizedLabels;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.entities.Survey;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.feed.Comment;
import com.pelrorel.social_core_lib.feed.Post;
import com.pelrorel.social_core_lib.useractivities.Activity;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.MergeSorter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient extends SocialApi {

    /**
     * "value" is parsed into the shared MySelf first. The user id is then read back from it, so
     * that order must be kept.
     */
    private void saveMySelf(Context context, JSONObject response) {
        try {
            JSONObject all = response.getJSONObject("value");
            GlobalData.getInstance().setMySelf(new MySelf(all));
            // The stored user id is the one later used as the key for the diff time and sequence
            // in handleChats.
            AppPreferences.getInstance().setUserId(context, GlobalData.getInstance().getMySelf().getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This reads the "obj" key, not "value" like the other parsers. On a parse error it returns
     * whatever items were built before the failure, possibly an empty list.
     */
    private ArrayList<LocalizedLabels> parseItems(Context context, JSONObject response) {
        ArrayList<LocalizedLabels> countries = new ArrayList<>();
        try {
            JSONArray array = response.getJSONArray("obj");
            for (int i = 0; i < array.length(); i++) {
                countries.add(new LocalizedLabels(context, array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return countries;
    }

    /**
     * This defaults to true, so a missing or malformed "isExists" reports that the item exists.
     */
    private boolean readIsExists(JSONObject response) {
        boolean status = true;
        try {
            status = response.getJSONObject("value").getBoolean("isExists");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Entries are keyed by userTargetId. A repeated id overwrites the earlier text, and on error
     * the entries before the bad one remain cached.
     */
    private void storeUserTexts(JSONObject response) {
        try {
            JSONArray array = response.getJSONArray("value");
            for (int i = 0; i < array.length(); i++) {
                JSONObject text = array.getJSONObject(i);
                GlobalData.getGlobal().getStringCache().put(text.getString("userTargetId"), text.getString("text"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleChats(Context context, JSONObject response, boolean handleDiff) {
        try {
            // A null "value" is treated as no change, and nothing is stored.
            if (!response.isNull("value")) {
                JSONObject all = response.getJSONObject("value");
                if (handleDiff) {
                    // Diff time and sequence are stored under the current user id. getMySelf()
                    // must already be set, otherwise the NullPointerException catch below ends the
                    // whole update.
                    AppPreferences.getInstance().setDiffTime(context, all.getString("difftime"), GlobalData.getInstance().getMySelf().getUserId());
                    AppPreferences.getInstance().setLastSeq(context, all.getString("seq"), GlobalData.getInstance().getMySelf().getUserId());
                }
                // "chats" can arrive as a JSONArray. In that case no conversation is touched.
                Object chats = all.get("chats");
                if (!(chats instanceof JSONArray)) {
                    JSONObject chatsJson = (JSONObject) chats;
                    Iterator<String> keys = chatsJson.keys();
                    // This counter only advances in debug mode and is used only for logging.
                    int numDiffMessages = 0;
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Entries whose value is not a JSONObject are skipped without error.
                        if (chatsJson.get(key) instanceof JSONObject) {
                            if (AppPreferences.getInstance().isDebug(context)) {
                                numDiffMessages++;
                                Log.i(getClass().getName(), "numDiffMessages = " + numDiffMessages);
                            }
                            JSONObject lead = (JSONObject) chatsJson.get(key);
                            // An unknown key creates a new conversation, while a known key merges
                            // into the cached one. Both paths persist that single chat right away.
                            if (!ChatCache.getInstance().getChats().containsKey(key)) {
                                ChatConversation chatConversation = new ChatConversation(lead);
                                ChatCache.getInstance().getChats().put(key, chatConversation);
                                ChatCache.getInstance().saveChat(context, key);
                            } else {
                                // This cast assumes every cache entry under a chat key is a
                                // ChatConversation.
                                ChatConversation chatConversation = (ChatConversation) ChatCache.getInstance().getChats().get(key);
                                chatConversation.mergeJson(lead);
                                ChatCache.getInstance().saveChat(context, key);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Failures are logged only in debug mode. Chats saved before the failure stay cached
            // and persisted, so one bad entry cannot roll back the earlier ones.
            if (AppPreferences.getInstance().isDebug(context)) {
                e.printStackTrace();
            }
        } catch (NullPointerException n) {
            if (AppPreferences.getInstance().isDebug(context)) {
                n.printStackTrace();
            }
        }
    }

    /**
     * This appends to the recent events and never clears them first, so calling it twice
     * duplicates entries.
     */
    private void handleEvents(Context context, JSONObject response) {
        try {
            JSONArray all = response.getJSONArray("value");
            for (int i = 0; i < all.length(); i++) {
                GlobalData.getGlobal().getRecentEvents().add(new Event(all.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The global events or backup events are replaced only after every item parses. On failure the
     * partial list is still returned but not stored.
     */
    private ArrayList<Event> parseEvents(JSONObject response, boolean backup) {
        ArrayList<Event> events = new ArrayList<>();
        try {
            JSONArray all = response.getJSONArray("value");
            for (int i = 0; i < all.length(); i++) {
                events.add(new Event(all.getJSONObject(i)));
            }
            if (backup) {
                GlobalData.getGlobal().setBackupEvents(events);
            } else {
                GlobalData.getGlobal().setEvents(events);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return events;
    }

    /**
     * On a parse error this returns the images parsed so far, possibly none.
     */
    private ArrayList<com.pelrorel.social_core_lib.entities.EventImage> parseEventImages(JSONObject response) {
        ArrayList<com.pelrorel.social_core_lib.entities.EventImage> images = new ArrayList<>();
        try {
            JSONArray all = response.getJSONArray("value");
            for (int i = 0; i < all.length(); i++) {
                images.add(new com.pelrorel.social_core_lib.entities.EventImage(all.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return images;
    }

    // Groups consecutive surveys by subject, sorts each group and stores it reversed;
    // subjects are cleared when there is only one group.
    private void handleSurveys(Context context, JSONObject response) {
        try {
            JSONArray all = response.getJSONArray("value");
            // The survey list is cleared before parsing. If a JSONException occurs midway, the
            // list keeps only the groups already appended.
            GlobalData.getGlobal().getSurveys().clear();
            String prevSubject = "";
            ArrayList<Survey> queue = new ArrayList<>();
            int items = 0;
            for (int i = 0; i < all.length(); i++) {
                Survey survey = new Survey(context, all.getJSONObject(i));
                // prevSubject starts empty, so the first survey adopts its own subject. Any survey
                // with an empty subject also re-seeds it, which means an empty-subject survey is
                // always treated as matching.
                if (prevSubject.isEmpty()) {
                    prevSubject = survey.getSubject();
                }
                // && binds tighter than ||, so the last survey flushes the batch whatever its
                // subject is. For subjects A, A, B, the flush at index 2 sends all three surveys
                // out together as one batch.
                if (survey.getSubject() != null && !survey.getSubject().equals(prevSubject) || i == all.length() - 1) {
                    prevSubject = survey.getSubject();
                    boolean added = false;
                    // On the final index the current survey joins the batch before sorting. If it
                    // were added afterwards it would be left in the queue and never stored.
                    if (i == all.length() - 1) {
                        added = true;
                        queue.add(survey);
                    }
                    // mergeSort returns the list that is used from here on. The reverse then flips
                    // that sorted order before it is appended.
                    queue = MergeSorter.mergeSort(queue);
                    Collections.reverse(queue);
                    GlobalData.getGlobal().getSurveys().addAll(queue);
                    // The queue is cleared before the current survey is added, so each batch holds
                    // only one run of subjects.
                    queue.clear();
                    items++;
                    queue.clear();
                    // When the subject changed on an earlier index, the current survey opens the
                    // next batch instead of the one just flushed.
                    if (!added) {
                        queue.add(survey);
                    }
                } else {
                    queue.add(survey);
                }
            }
            // items counts flushes. With zero or one group, subject headers would add nothing, so
            // every subject is blanked. An empty array also leaves the survey list cleared.
            if (items <= 1) {
                for (Survey survey : GlobalData.getGlobal().getSurveys()) {
                    survey.setSubject("");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The callback interfaces below carry either a result or an integer error code. Their error
     * codes are passed through as given.
     */
    public interface CompletionCallback {

        void onComplete();

        void onError(int error_code);
    }

    public interface MembersCallback {
        void onError(int error_code);

        /**
         * Members are delivered together with the two option lists named in the parameters, all in
         * one call.
         */
        void onSuccess(ArrayList<WPRFetisher> members, ArrayList<WPRFetisher> go_to_types, ArrayList<WPRFetisher> bdsm_roles);
    }

    public interface CategoriesCallback2 {
        void onError(int error_code);

        void onCategoriesLoaded(ArrayList<PublicGroupCategory> categories);
    }

    public interface ManagedGroupsCallback {
        void onError(int error_code);

        void onManagedGroupsLoaded(ArrayList<PublicGroup> managedGroups, ArrayList<PublicGroup> memberOfGroups, ArrayList<WPRFetisher> locations);
    }

    public interface CategoryGroupsCallback {
        void onError(int error_code);

        void onCategoryGroupsLoaded(PublicGroupCategory category,
                                    ArrayList<PublicGroup> managedGroups, ArrayList<PublicGroup> memberOfGroups,
                                    ArrayList<PublicGroup> recommendedGroups, ArrayList<PublicGroup> searchGroups, ArrayList<WPRFetisher> locations);
    }

    public interface HomeGroupsCallback {
        void onError(int error_code);

        /**
         * onHomeGroupsLoaded delivers the full home payload, including the recommended and search
         * groups. onComplete carries only the categories, the group lists and the locations.
         */
        void onHomeGroupsLoaded(ArrayList<PublicGroupCategory> groupCategories, PublicGroupCategory group,
                                ArrayList<PublicGroup> recommended, ArrayList<PublicGroup> searchGroups,
                                ArrayList<PublicGroup> managedGroups, ArrayList<PublicGroup> memberOfGroups,
                                ArrayList<WPRFetisher> locations);

        void onComplete(ArrayList<PublicGroupCategory> groupCategories, ArrayList<PublicGroup> managedGroups,
                        ArrayList<PublicGroup> memberOfGroups, ArrayList<WPRFetisher> locations);
    }

    public interface UsersCallback {
        void onError(int error_code);

        void onResult(ArrayList<WPRFetisher> fetishers);
    }

    public interface NotificationSettingListener {
        void onComplete();

        void onError(int error_code);
    }

    public interface GroupDetailsListener {
        void onError(int error_code);

        void onGroupLoaded(PublicGroup group, ArrayList<WPRFetisher> locations);
    }

    public interface GroupSearchCallback {
        void onError(int error_code);

        void onResult(ArrayList<GroupSearchResult> searchResults);
    }

    public interface GroupSearchResultsCallback {
        void onError(int error_code);

        void onResult(ArrayList<GroupSearchResult> managedGroups,
                      ArrayList<GroupSearchResult> memberOfGroups,
                      ArrayList<GroupSearchResult> matchingGroups);
    }

    public interface GroupCreateListener {
        void onComplete();

        void onError(int error_code);
    }

    public interface ChatBoardUpdateListener {
        void onComplete();

        void onError(int error_code);
    }

    public interface GroupMembersListener {
        void onComplete();

        void onError(int error_code);
    }

    public interface GroupTagsListener {
        void onError(int error_code);

        void onResult(ArrayList<String> tags);
    }

    public interface GroupSearchResultsListener {
        void onError(int error_code);

        void onResult(ArrayList<PublicGroup> allGroups, ArrayList<WPRFetisher> users, ArrayList<String> tags);
    }

    public interface GroupDeleteListener {

        void onComplete();

        void onError(int error_code);
    }

    public interface GroupLeaveListener {
        void onComplete();

        void onError(int error_code);
    }

    public interface ReloadCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface ChatBoardGroupsCallback {
        void onError(int error_code);

        void onResult(ArrayList<FetchRecord> publicGroupsFetchResults,
                      ArrayList<FetchRecord> citiesFetchResults, ArrayList<FetchRecord> countriesFetchResults);
    }

    public interface StringCallback {
        void onError(int error_code);

        void onSuccess(String string);
    }

    public interface CategoriesCallback {
        void onError(int error_code);

        void onResult(ArrayList<FileUploadCategory> categories);
    }

    public interface CountsCallback {
        void onError(int error_code);

        void onResult(JSONArray counts);
    }

    public interface UpdateCallback {
        void onSuccess();

        void onError(int error_code);
    }

    public interface SaveCallback {
        void onSuccess();

        void onError(int error_code);
    }

    public interface SendCallback {
        void onSuccess();

        void onError(int error_code);
    }

    public interface ActionCallback3 {
        void onSuccess();

        void onError(int error_code);
    }

    public interface RemoveCallback {
        void onSuccess();

        void onError(int error_code);
    }

    public interface JsonObjectCallback {
        void onError(int error_code);

        void onResult(JSONObject response);
    }

    public interface ResumeCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface ListRemoveCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface ListUpdateCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface ActionCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface ClickCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface BoardItemCallback {
        void onError(int error_code);

        void onResult(ChatBoardItem boardItem);
    }

    public interface ChatCreateCallback {
        void onError(int error_code);

        void onResult(String chat_id);
    }

    public interface ChangeCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface DeleteActivityListener {
        void onComplete();

        void onError(int error_code);
    }

    public interface DeleteItemsListener {
        void onComplete();

        void onError(int error_code);
    }

    public interface OpenCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface CloseCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface ActivityLeaveListener {

        void onComplete();

        void onError(int error_code);
    }

    public interface ActivityDetailsListener {
        void onError(int error_code);

        void onResult(Activity userActivity);
    }

    public interface JsonCallback2 {
        void onError(int error_code);

        void onResult(JSONObject response);
    }

    public interface ExpandCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface CollapseCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface LeaveActivityListener {

        void onComplete();

        void onError(int error_code);
    }

    public interface ActivityListener {
        void onError(int error_code);

        void onResult(Activity userActivity);
    }

    public interface ActivityResultListener {
        void onError(int error_code);

        void onResult(Activity userActivity);
    }

    public interface JoinActivityListener {

        void onComplete();

        void onError(int error_code);
    }

    public interface ConfirmCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface DismissCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface BatchUpdateListener {

        void onComplete();

        void onError(int error_code);
    }

    public interface FetisherListener {
        void onError(int error_code);

        void onResult(ArrayList<WPRFetisher> fetishers);
    }

    public interface PostCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface CountsListener {
        void onError(int error_code);

        void onResult(JSONArray followers, JSONArray followed);
    }

    /**
     * CacheListener adds onCancel, so a caller can tell cancellation apart from an error.
     */
    public interface CacheListener {

        void onComplete();

        void onError(int error_code);

        void onCancel();
    }

    public interface FetchCallback {
        void onError(int error_code);
    }

    public interface FetchDoneCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface BooleanErrorListener {

        void onError(int error_code);
    }

    public interface BooleanListener {

        void onComplete();

        void onError(int error_code);
    }

    public interface BindCallback {
        void onError(int error_code);
    }

    public interface BindDoneCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface ApplyCallback {
        void onError(int error_code);
    }

    public interface ApplyDoneCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface BatchCallback {
        void onError(int error_code);
    }

    public interface EventImageListCallback {
        void onError(int error_code);

        void onImagesLoaded(ArrayList<EventImage> images);
    }

    public interface EventListCallback {
        void onError(int error_code);

        void onEventsLoaded(ArrayList<Event> events);
    }

    public interface ActionErrorListener {
        void onError(int error_code);
    }

    public interface ActionListener {
        void onComplete();

        void onError(int error_code);
    }

    public interface ProfileErrorListener {

        void onError(int error_code);
    }

    public interface ProfileListener {

        void onComplete();

        void onError(int error_code);
    }

    public interface ItemCallback {
        void onError(int error_code);
    }

    public interface ItemDoneCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface FileCallback {

        void onError(int error_code);

        void onResult(FileModel file);
    }

    public interface ProcessCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface ImageErrorCallback {

        void onError(int error_code);
    }

    public interface ImageValueCallback {

        void onError(int error_code);

        void onResult(final String image_name);
    }

    public interface TaskCallback {
        void onError(int error_code);
    }

    public interface TaskStringCallback {
        /**
         * The single string passed to onResult is named category.
         */
        void onResult(String category);
    }

    public interface ErrorCallbackX {
        void onError(int error_code);
    }

    public interface CheckCallback {
        void onSuccess();

        void onError(int error_code);
    }

    public interface ExecuteErrorListener {
        void onError(int error_code);
    }

    public interface ChatSyncCallback {
        void onSuccess();

        void onError(int error_code);
    }

    public interface IdErrorCallback {
        void onError(int error_code);
    }

    public interface ResultCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface ErrorCallback {
        void onError(int error_code);
    }

    public interface ActionCallback2 {
        void onSuccess();

        void onError(int error_code);
    }

    public interface EntityCallback {
        void onError(int error_code);
    }

    public interface HelpCallback {
        /**
         * HelpCallback has no error path, so failures cannot be reported through it.
         */
        void onSuccess(FaqContent faqContent);
    }

    public interface NotifyCallback {
        void onError(int error_code);
    }

    public interface NotifyDoneCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface AlertCallback {

        void onError(int error_code);
    }

    public interface AlertDoneCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface ErrorCodeListener {
        void onError(int error_code);
    }

    public interface ResultListener {
        void onSuccess();

        void onError(int error_code);
    }

    public interface CreateErrorCallback {

        void onError(int error_code);
    }

    public interface CreateCallback {

        void onComplete();

        void onError(int error_code);
    }

    public interface QueueCallback {

        void onError(int error_code);
    }

    public interface QueueDoneCallback {

        void onComplete();

        void onError(int error_code);
    }

    public interface JsonErrorCallback {

        void onError(int error_code);
    }

    public interface JsonCallback {

        void onError(int error_code);

        void onResponse(JSONObject response);
    }

    public interface DetailsErrorCallback {

        void onError(int error_code);
    }

    public interface DetailsCallback {

        void onError(int error_code);

        void onResult(boolean exists);
    }

    public interface CommitCallback {
        void onError(int error_code);
    }

    public interface CommitDoneCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface FailureCallback {
        void onError(int error_code);
    }

    public interface GateDoneCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface MessageErrorCallback {
        void onError(int error_code);
    }

    public interface MessageCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface RequestErrorCallback {
        void onError(int error_code);
    }

    public interface RequestCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface CodeListener {
        void onError(int error_code);
    }

    public interface ActionListener3 {
        void onSuccess();

        void onError(int error_code);
    }

    public interface CodeCallback2 {
        void onError(int error_code);
    }

    public interface CompletionListener {
        void onSuccess();

        void onError(int error_code);
    }

    public interface CursorCallback {
        void onError(int error_code);
    }

    public interface CursorDoneCallback {
        void onComplete();

        void onError(int error_code);
    }

    public interface ConfigErrorCallback {

        void onError(int error_code);
    }

    public interface ActionListener2 {
        void onSuccess();

        void onError(int error_code);
    }

    public interface ChangeIntCallback {

        void onError(int error_code);
    }

    public interface ListDataCallback {

        void onResult(ArrayList<LocalizedLabels> data);
    }

    public interface CountIntCallback {

        void onError(int error_code);
    }

    public interface MySelfCallback {

        void onError(int error_code);

        void onResult(WPRFetisher fetisher);
    }

    public interface OptionCallback {

        void onError(int error_code);
    }

    public interface OptionDoneCallback {

        void onComplete();

        void onError(int error_code);
    }

    public interface BoardLoadCallback {

        void onError(int error_code);
    }

    public interface BoardLoadedCallback {

        void onComplete();

        void onError(int error_code);
    }

    public interface LinkCallback {

        void onError(int error_code);
    }

    public interface LinkDoneCallback {

        void onComplete();

        void onError(int error_code);
    }

    public interface ErrorIntCallback {

        void onError(int error_code);
    }

    public interface StringErrorCallback {

        void onError(int error_code);

        void onResult(String description);
    }

    public interface CodeCallback {

        void onError(int error_code);
    }

    /**
     * FileCallback2 can report a parsed file model and a plain URL through separate methods.
     */
    public interface FileCallback2 {

        void onError(int error_code);

        void onResult(FileModel file);

        void onComplete(String url);
    }

    public interface OnlineErrorCallback {

        void onError(int error_code);
    }

    public interface OnlineCallback {

        void onError(int error_code);

        /**
         * The boolean is the online state of the result, and transport failures go to onError
         * instead.
         */
        void onResult(boolean online);
    }

    public interface FlagCallback {

        void onError(int error_code);
    }

    public interface FlagDoneCallback {

        void onComplete();

        void onError(int error_code);
    }

    public interface DeleteErrorCallback {

        void onError(int error_code);
    }

    public interface ActionResultListener {

        void onSuccess();

        void onError(int error_code);
    }

    public interface DoneListener {
        /**
         * DoneListener has no error path, so onDone is its only signal.
         */
        void onDone();
    }

    public interface StatusErrorCallback {
        void onError(int error_code);
    }

    public interface StatusCallback {
        void onSuccess();

        void onError(int error_code);
    }

    public interface UpdateErrorCallback {
        void onError(int error_code);
    }

    public interface UpdateDoneCallback {
        void onSuccess();

        void onError(int error_code);
    }

    public interface FailureErrorListener {

        void onError(int error_code);
    }

    public interface MySelfResultCallback {
        void onError(int error_code);

        void onResult(MySelf mySelf);
    }

    public interface SyncErrorCallback {
        void onError(int error_code);
    }

    public interface SyncCallback {
        void onSuccess();

        void onError(int error_code);
    }

    public interface LimitErrorCallback {
        void onError(int error_code);
    }

    public interface LimitCallback {
        void onSuccess();

        void onError(int error_code);
    }

    public interface FinishCallback {
        void onSuccess();

        void onError(int error_code);
    }

    public interface AcceptCallback {
        void onSuccess();

        void onError(int error_code);
    }

    public interface RejectCallback {
        void onSuccess();

        void onError(int error_code);
    }

    public interface CancelCallback {
        void onSuccess();

        void onError(int error_code);
    }

    public interface CompetitionMapCallback {
        void onError(int error_code);

        void onSuccess(HashMap<String, Competition> value);
    }

    public interface CompetitionListCallback {
        void onError(int error_code);

        void onSuccess(ArrayList<Competition> array);
    }

    public interface CommentListCallback {
        void onError(int error_code);

        /**
         * Comments come with a map of owners keyed by string, so each comment can be matched to
         * its owner.
         */
        void onResult(ArrayList<Comment> comments, HashMap<String, WPRFetisher> owners);
    }

    public interface CommentDoneCallback {

        void onComplete();

        void onError(int error_code);
    }

    public interface CommentDoneAltCallback {

        void onComplete();

        void onError(int error_code);
    }

    public interface CommentCallback {
        void onError(int error_code);

        void onResult(Comment comment);
    }

    public interface JsonResultCallback {
        void onError(int error_code);

        void onResult(JSONObject response);
    }

    public interface JsonArrayAltCallback {
        void onError(int error_code);

        void onResult(JSONArray array);
    }

    public interface PostListCallback {
        void onError(int error_code);

        /**
         * Posts come with a map of senders keyed by string for lookup per post.
         */
        void onResult(ArrayList<Post> posts, HashMap<String, WPRFetisher> senders);
    }

    public interface ArrayCallback {
        void onError(int error_code);

        void onSuccess(JSONArray array);
    }

    public interface ArrayResultCallback {
        void onError(int error_code);

        void onSuccess(JSONArray array);
    }

    public interface CounterCallback {
        void onError(int error_code);
    }

    public interface CallbackJsonBool {
        /**
         * The array arrives together with an integer action supplied by the caller.
         */
        void onResult(JSONArray array, int action);
    }

    public interface FailureCodeListener {
        void onError(int error_code);
    }

    public interface SimpleCallback {
        void onComplete();
    }
}
