/*
 * Contact form screen. onCreateView reads the origin screen code from the arguments, sets
 * translated labels and pre-fills name and e-mail for a signed-in, non-anonymous user. Send posts
 * the trimmed fields together with the origin screen through ApiClient. The sending flag blocks a
 * second post until the call ends. Success shows a confirmation overlay whose button closes the
 * form. Either error path clears the flag and shows the network error popup. Closing hides the
 * keyboard, then removes the fragment or falls back to the activity's back handling.
 */
package com.pelrorel.social_core_lib.fragments;

import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

/**
 * Contact form (CONTACTUS). "contactUsScreen" names the screen it was opened from (an
 * AppTypes.MenuItem code: the menu, a blocked or duplicate e-mail, an event, job opportunities).
 */
public class ContactUsFragment extends PopupFragment implements View.OnClickListener {
    /**
     * Set in onCreateView. Used for translations, the keyboard helper and the overlays and popups
     * that the request callbacks show.
     */
    private BaseActivity activity;
    /**
     * Origin screen taken from the "contactUsScreen" argument. It picks the header text (job
     * opportunities or contact us) and is sent along with the message.
     */
    private AppTypes.MenuItem screen;
    private EditText nameInput, emailInput, messageInput;
    /**
     * True from the start of a request until it succeeds or fails, so repeated taps on Send do not
     * post the message twice.
     */
    private boolean sending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        View rootView = inflater.inflate(R.layout.fragment_contact_us, container, false);
        // Missing arguments and a missing key both fall back to the MENU code.
        int code = getArguments() != null ? getArguments().getInt("contactUsScreen", AppTypes.MenuItem.MENU.getCode()) : AppTypes.MenuItem.MENU.getCode();
        // A code that MenuItem.get does not know returns null, and that case is also treated as
        // MENU.
        screen = AppTypes.MenuItem.get(code) != null ? AppTypes.MenuItem.get(code) : AppTypes.MenuItem.MENU;

        nameInput = (EditText) rootView.findViewById(R.id.contactName);
        emailInput = (EditText) rootView.findViewById(R.id.contactEmail);
        messageInput = (EditText) rootView.findViewById(R.id.contactMessage);
        TextView backText = (TextView) rootView.findViewById(R.id.backText);
        TextView sendButton = (TextView) rootView.findViewById(R.id.contactSendButton);

        backText.setText(AppUtils.translate(activity, "back"));
        ((TextView) rootView.findViewById(R.id.header_title)).setText(AppUtils.translate(activity,
                screen == AppTypes.MenuItem.JOB_OPPORTUNITIES ? "job_opportunities" : "contact_us_big"));
        nameInput.setHint(AppUtils.translate(activity, "name"));
        emailInput.setHint(AppUtils.translate(activity, "email"));
        messageInput.setHint(AppUtils.translate(activity, "message"));
        sendButton.setText(AppUtils.translate(activity, "send"));

        // Only a signed-in, non-anonymous user gets the name and e-mail filled in. The message
        // field is never pre-filled.
        MySelf me = GlobalData.getGlobal().getMySelf();
        if (me != null && !me.isAnonymous()) {
            nameInput.setText(me.getUsername());
            emailInput.setText(me.getEmail());
        }
        AppUtils.enableTouchFade(backText);
        AppUtils.enableTouchFade(sendButton);
        backText.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.backText) {
            close();
        } else if (v.getId() == R.id.contactSendButton) {
            send();
        }
    }

    private void send() {
        String message = messageInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        // Only message and e-mail must be non-empty after trimming; the name may be blank.
        // Returning here leaves sending false, so the user can try again.
        if (sending || message.isEmpty() || email.isEmpty())
            return;
        // Set before the request, so a second tap during the call is ignored.
        sending = true;
        // The keyboard is closed before the request so the overlay shown on success is not
        // covered.
        AppUtils.hideKeyboard(messageInput);
        // sendContactMessage hands its text arguments to the request body as name, e-mail and text.
        ApiClient.buildUserIdentity().sendContactMessage(activity, -1, nameInput.getText().toString().trim(), email, message, screen,
                new ApiClient.CreateCallback() {
                    @Override
                    public void onComplete() {
                        // The flag is cleared before the confirmation overlay. Its OK button hides
                        // the overlay and then closes the form.
                        sending = false;
                        activity.showTextOverlay(AppUtils.translate(activity, "message_sent"), AppUtils.translate(activity, "ok"), null, true, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                activity.hideOverlay(false);
                                close();
                            }
                        });
                    }

                    @Override
                    public void onError(int error) {
                        // Both error paths end in failed(), which allows sending again and shows
                        // the network error.
                        failed();
                    }
                }, new ApiClient.CreateErrorCallback() {
                    @Override
                    public void onError(int code) {
                        failed();
                    }
                });
    }

    /**
     * Added over a screen (EventsFragment) it removes itself; as a menu page it goes back.
     */
    private void close() {
        AppUtils.hideKeyboard(messageInput);
        // removeFragment returns false when this fragment is not found as an added screen, and
        // back handling then takes over.
        if (!activity.removeFragment(ContactUsFragment.class, R.anim.slide_out_to_right))
            activity.onBackPressed();
    }

    private void failed() {
        sending = false;
        activity.showNetworkErrorPopup();
    }

    @Override
    public void showPopup() {}

    @Override
    public void dismissPopup() {
        // messageInput is null until onCreateView has run, so the keyboard is hidden only once the
        // views exist.
        if (messageInput != null)
            AppUtils.hideKeyboard(messageInput);
    }

    @Override
    public void onResult(Intent data) {}

    @Override
    public boolean canOpen(Class clazz) {
        // Always answers false, so this screen never claims the request.
        return false;
    }
}
