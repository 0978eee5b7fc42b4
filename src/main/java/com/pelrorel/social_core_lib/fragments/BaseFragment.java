/*
 * Base for the app's fragments that adds keyboard open/close tracking relayed to one subclass
 * listener, a callback when an enter or exit animation ends, and management of child fragments
 * tagged by their class name. Children are added and removed through the child fragment manager
 * with the class name as tag, so lookups by class find them. Activity results and notifications
 * are passed down to live children, and searches recurse through nested BaseFragment children. It
 * also wires an emoji popup to an edit text and a toggle button. observeKeyboard must run while
 * the fragment is attached, and clearListeners undoes it.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;
import com.pelrorel.social_core_lib.utils.KeyboardVisibilityHandler;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.util.List;

public class BaseFragment extends Fragment {
    /**
     * Last keyboard state seen by the watcher; only the callback set up in observeKeyboard changes
     * it, so it stays false until observeKeyboard has been called.
     */
    protected boolean keyboardOpen = false;

    private KeyboardVisibilityHandler keyboardWatcher = new KeyboardVisibilityHandler();

    /**
     * Single subscriber: a later observeKeyboard call replaces it, and clearListeners sets it to
     * null.
     */
    KeyboardStateListener keyboardListener;

    /**
     * Notified from every animation built in onCreateAnimation when it ends; while null, no one is
     * told.
     */
    AnimationEndListener animationListener;

    public interface KeyboardStateListener {
        public void onKeyboardStateChanged(boolean isOpen);
    }

    public interface AnimationEndListener {
        public void onEnd();
    }

    /**
     * Needs the host activity to hold a view with id root_view that is a RelativeLayout, or the
     * cast fails; getActivity() must be non-null, so call this while attached.
     */
    protected void observeKeyboard(KeyboardStateListener listener) {
        keyboardListener = listener;

        RelativeLayout rootLayout = (RelativeLayout) getActivity().findViewById(R.id.root_view);

        keyboardWatcher.attach(rootLayout, new KeyboardVisibilityHandler.KeyboardListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                // The watcher may report the same state more than once, so only real changes are
                // forwarded: reports of open, open, closed give two callbacks.
                if (keyboardOpen != isOpen) {
                    keyboardOpen = isOpen;

                    if (keyboardListener != null)
                        keyboardListener.onKeyboardStateChanged(isOpen);
                }
            }
        });
    }

    protected void registerEditText(EditText editText) {
        keyboardWatcher.hideKeyboardOnTouch(editText);
    }

    /**
     * Detaches the watcher and drops the subscriber, so observeKeyboard must be called again to
     * resume tracking; the animation listener is kept.
     */
    public void clearListeners() {
        keyboardWatcher.detach();
        keyboardListener = null;
    }

    public void setAnimationEndListener(AnimationEndListener listener) {
        animationListener = listener;
    }

    @Override
    public Animation onCreateAnimation (int transit, final boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);

        // When the superclass supplies no animation but a resource id was given, it is loaded here
        // so there is an object to attach the end listener to; with nextAnim 0 and no superclass
        // animation, null is returned and animationListener never fires.
        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }

        if (anim != null) {
            // This replaces any listener already on the animation; only the end event is used.
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (animationListener != null) {
                        animationListener.onEnd();
                    }
                }
            });
        }

        return anim;
    }

    protected void hideMenuLogo(View rootView) {
        // Hides the menu logo for every app id except the WHIPLR code; INVISIBLE keeps its space
        // in the layout so neighbouring views do not shift. A root without menu_logo is left
        // alone.
        if(!ConfigManager.getInstance().getConfig().getAppId().equals(AppTypes.Orientation.WHIPLR.getCode())) {
            View menuLogo = rootView.findViewById(R.id.menu_logo);

            if (menuLogo != null) {
                menuLogo.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void addChildFragment(Fragment fragment, int animRes, int containerId) {
        try {
            FragmentManager manager = getChildFragmentManager();

            // skip if a fragment of this class is already added
            if (manager.findFragmentByTag(fragment.getClass().getName()) == null) {
                // A ChatFragment is recorded as the activity-wide active fragment, which the cast
                // requires to be a PopupFragment; removeChildFragmentByClass clears it again.
                if (fragment instanceof ChatFragment)
                    MainActivity.activeFragment = (PopupFragment) fragment;

                FragmentTransaction transaction = manager.beginTransaction();

                // Only the enter animation is set; the exit animation is 0.
                transaction.setCustomAnimations(animRes, 0);
                transaction.add(containerId , fragment , fragment.getClass().getName());

                // commitAllowingStateLoss lets the add go through even after state has been saved,
                // but then the add is not part of that saved state.
                transaction.commitAllowingStateLoss();
            }
        } catch (IllegalStateException e) {
            // An IllegalStateException anywhere above is printed and the fragment is simply not
            // added.
            e.printStackTrace();
        }
    }

    /**
     * Returns true whenever a fragment tagged with the class name exists, removed or not: a
     * PopupFragment whose canOpen accepts this fragment's class stays in place but still counts as
     * handled. Returns false only when no such fragment is found.
     */
    public boolean removeChildFragmentByClass(Class clazz, int animRes) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(clazz.getName());

        boolean wasFragmentRemoved = false;

        if (fragment != null) {
            if (fragment instanceof PopupFragment && ((PopupFragment)fragment).canOpen(this.getClass())) {
                wasFragmentRemoved = true;
            } else {
                removeChildFragment(fragment, animRes);
                wasFragmentRemoved = true;

                if (fragment instanceof ChatFragment)
                    MainActivity.activeFragment = null;
            }
        }

        return wasFragmentRemoved;
    }

    public void removeChildFragment(Fragment fragment, int animRes) {
        if (fragment != null) {
            FragmentManager manager = getChildFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            // Exit animation for the removed fragment; no enter animation.
            transaction.setCustomAnimations(0, animRes);

            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();

            // After a removal, every fragment except MainPageFragment shows the banner of the
            // advertiser that LorrinoAnalytics picks for this fragment.
            if (!(this instanceof MainPageFragment)) {
                AdManager.getInstance().showBanner(LorrinoAnalytics.getInstance().getDefaultAdvertiser(this));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards the result to each child that is attached and not being removed; children that
        // are BaseFragments forward it again to their own children.
        FragmentManager manager = getChildFragmentManager();
        if (manager != null) {
            List<Fragment> fragments = manager.getFragments();

            if (fragments == null || fragments.size() == 0) {
                return;
            }

            for (Fragment fragment : fragments) {
                if (fragment != null && !fragment.isDetached() && !fragment.isRemoving()) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * Walks live BaseFragment children depth-first; at each node the base version does nothing
     * beyond recursing, so subclasses that override it receive the call.
     */
    public void notifyChildFragments() {
        FragmentManager manager = getChildFragmentManager();
        if (manager != null) {
            List<Fragment> fragments = manager.getFragments();

            if (fragments == null || fragments.size() == 0) {
                return;
            }

            for (Fragment fragment : fragments) {
                if (fragment != null && !fragment.isDetached() && !fragment.isRemoving()) {
                    if (fragment instanceof BaseFragment) {
                        BaseFragment baseFragment = (BaseFragment) fragment;
                        baseFragment.notifyChildFragments();
                    }
                }
            }
        }
    }

    /**
     * Depth-first search that checks descendants before this fragment: if child A and grandchild B
     * are both of clazz, B is returned. Only BaseFragment children are searched, so a plain
     * Fragment child of clazz is not found. Returns null when nothing matches.
     */
    public Fragment findChildFragment(Class clazz) {
        FragmentManager manager = getChildFragmentManager();
        if (manager != null) {
            List<Fragment> fragments = manager.getFragments();

            if (fragments != null && fragments.size() != 0) {
                for (Fragment fragment : fragments) {
                    if (fragment != null && !fragment.isDetached() && !fragment.isRemoving()) {
                        if (fragment instanceof BaseFragment) {
                            BaseFragment baseFragment = (BaseFragment) fragment;
                            Fragment child = baseFragment.findChildFragment(clazz);

                            if (child != null)
                                return child;
                        }
                    }
                }
            }
        }

        if (clazz.isInstance(this))
            return this;

        return null;
    }

    /**
     * List order from the manager decides which child counts as the top one. Removal goes through
     * removeChildFragmentByClass, so its PopupFragment rule applies, and a list holding only the
     * skipped screens is left as it is.
     */
    public void removeTopChildFragment(int animRes) {
        FragmentManager manager = getChildFragmentManager();
        if (manager != null) {
            List<Fragment> fragments = manager.getFragments();

            if (fragments == null || fragments.size() == 0)
                return;

            // removes the first child fragment that is not one of the root fragments below
            for (Fragment fragment : fragments) {
                if (fragment != null && !fragment.isDetached() && !fragment.isRemoving()) {
                    if (fragment instanceof BaseFragment) {
                        if (fragment instanceof MomentsFragment)
                            continue;

                        if (fragment instanceof MainPageFragment)
                            continue;

                        if (fragment instanceof MainPageFragment)
                            continue;

                        if (fragment instanceof EventsFragment)
                            continue;

                        if (fragment instanceof PublicGroupsFragment2)
                            continue;

                        removeChildFragmentByClass(fragment.getClass(), animRes);
                        return;
                    }
                }
            }
        }
    }

    /**
     * The button toggles the popup; its icon shows aa while the popup is open and goes back to
     * smiley on any dismissal, including one caused by the keyboard closing.
     */
    public void setupEmojiPopup(Context context, View rootView, final EmojiconEditText editText, final ImageView button) {
        final EmojiconsPopup popup = new EmojiconsPopup(rootView, context);

        popup.setSizeForSoftKeyboard();

        popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                // Picked emoji are appended at the end of the text, not at the cursor.
                editText.append(emojicon.getEmoji());
            }
        });

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setButtonIcon(button, R.drawable.smiley);
            }
        });

        popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {
            @Override
            public void onKeyboardOpen(int keyBoardHeight) {
                // do nothing
            }

            @Override
            public void onKeyboardClose() {
                // Closing the soft keyboard also closes the popup, which resets the icon through
                // the dismiss listener.
                if (popup.isShowing())
                    popup.dismiss();
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!popup.isShowing()) {
                    if (popup.isKeyBoardOpen()) {
                        // The keyboard is already up, so the popup is shown at once.
                        popup.showAtBottom();
                        button.clearAnimation();
                        setButtonIcon(button, R.drawable.aa);
                    } else {
                        // With the keyboard closed, the edit text is made focusable and focused,
                        // the popup is requested through showAtBottomPending, and then the
                        // keyboard is opened for that edit text.
                        editText.setFocusableInTouchMode(true);
                        editText.requestFocus();

                        popup.showAtBottomPending();

                        AppUtils.showKeyboard(editText);
                        button.clearAnimation();
                        setButtonIcon(button, R.drawable.aa);
                    }
                } else {
                    popup.dismiss();
                }
            }
        });
    }

    private void setButtonIcon(ImageView button, int resource) {
        button.setImageResource(resource);
    }
}
