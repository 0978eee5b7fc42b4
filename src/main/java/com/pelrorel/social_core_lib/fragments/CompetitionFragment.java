/*
 * Shows one competition as a popup: it reads a competition and, if there is one, an event from the
 * arguments, loads the banner image, and fills in the name, description and photo count. Statuses
 * other than 4 and 5 then get prize lines, a live countdown and an upload button. Statuses 4 and 5
 * instead get winner lines built from users fetched through ApiClient. Uploads run from the button
 * through an ActionSheet and an activity capture or pick, then handleUploadResult and
 * uploadFullImage, which adds the uploaded file to the current user's files. The countdown Handler
 * and Runnable are shared state and are cancelled in onDestroyView.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pelrorel.social_core_lib.activities.AddPhotosTabbedActivity;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.customviews.ActionSheet;
import com.pelrorel.social_core_lib.customviews.AutoResizeTextView;
import com.pelrorel.social_core_lib.customviews.MyTextView;
import com.pelrorel.social_core_lib.entities.Competition;
import com.pelrorel.social_core_lib.entities.Event;
import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.entities.FileUploadCategory;
import com.pelrorel.social_core_lib.entities.ImageCropObject;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.CustomTypefaceSpan;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Every populate step reads the competition and event fields, which are set once in onCreateView.
 * The showPopup, onResult, dismissPopup and notifyChildFragments overrides have empty bodies, so
 * canOpen is the only PopupFragment hook that acts.
 */
public class CompetitionFragment extends PopupFragment
{

	private BaseActivity activity;

	private View competitionView;

	private Competition competition;

	private Event event;

	private MyTextView closeButton;

	private ImageView competitionImage, uploadButton;

	private AutoResizeTextView nPhotosText, compNameText;

	private RelativeLayout rootLayout;

	private MyTextView timeLeftText;

	private MyTextView aboutText;

	private MyTextView datesText;

	private MyTextView termsText;

	private LinearLayout prizesContainer;

	private ActionSheet photoChooser;

	/**
	 * Only openEntryForm sets this to true, just before the fragment is popped, and
	 * getReturningFromCompetition exposes it. This class never sets it back to false.
	 */
	boolean returningFromCompetition = false;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
	 * every countdown tick runs on that thread.
	 */
	private final Handler countdownHandler = new Handler();

	/**
	 * The runnable only calls startCountdown again, which decides by itself whether to post
	 * another tick. Using a single shared instance lets removeCallbacks cancel whichever tick is
	 * pending.
	 */
	private final Runnable countdownRunnable = new Runnable()
	{
		@Override
		public void run ()
		{
			startCountdown();
		}
	};

	@Override
	public void onDestroyView ()
	{
		// Pending ticks are removed before the view goes away. Otherwise the runnable would keep
		// updating detached views about once a second.
		countdownHandler.removeCallbacks(countdownRunnable);
		super.onDestroyView();
	}

	@Nullable
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The view is inflated with no parent, so the root's XML layout parameters are not
		// resolved against the container.
		competitionView = inflater.inflate(R.layout.fragment_competition, null);

		activity = (BaseActivity) getActivity();

		bindViews();

		// Consuming every touch on the root keeps taps from falling through the popup to the views
		// underneath.
		rootLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch (View view, MotionEvent motionEvent)
			{
				return true;
			}
		});

		applyFonts();

		// Without a "competition" argument nothing is populated and the views keep their layout
		// defaults. getArguments() must not be null here.
		if (getArguments().containsKey("competition"))
		{
			competition = getArguments().getParcelable("competition");

			if (getArguments().containsKey("event"))
			{
				event = getArguments().getParcelable("event");
			}

			// When no event was passed but the competition names one, the event is taken from the
			// global event map. A null or empty event id leaves event null, which later selects
			// EST dates and skips the event checks on upload.
			if (event == null && competition.getEventId() != null && !competition.getEventId().isEmpty())
			{
				event = GlobalData.getGlobal().getEventsById().get(competition.getEventId());
			}

			populate();
		}

		// Closing goes through the activity's back handling instead of removing this fragment
		// directly.
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick (View view)
			{
				activity.onBackPressed();
			}
		});

		competitionView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch (View view, MotionEvent motionEvent)
			{
				return true;
			}
		});

		return competitionView;
	}

	/**
	 * This must run before applyFonts and populate, because both use these fields.
	 */
	private void bindViews ()
	{
		closeButton = ((MyTextView) competitionView.findViewById(R.id.close));
		uploadButton = ((ImageView) competitionView.findViewById(R.id.upload));
		competitionImage = ((ImageView) competitionView.findViewById(R.id.competitionImage));
		timeLeftText = ((MyTextView) competitionView.findViewById(R.id.timeLeft));
		compNameText = ((AutoResizeTextView) competitionView.findViewById(R.id.compName));
		nPhotosText = ((AutoResizeTextView) competitionView.findViewById(R.id.n_photos_comp));
		aboutText = ((MyTextView) competitionView.findViewById(R.id.about_comp));
		datesText = ((MyTextView) competitionView.findViewById(R.id.dates_comp));
		termsText = ((MyTextView) competitionView.findViewById(R.id.terms_conds));
		prizesContainer = ((LinearLayout) competitionView.findViewById(R.id.prizesContainer));
		rootLayout = ((RelativeLayout) competitionView.findViewById(R.id.fragment_root));
	}

	private void applyFonts ()
	{
		AppUtils.applyTypeface(closeButton);
		AppUtils.applyTypeface(uploadButton);
		AppUtils.applyTypeface(termsText);
	}

	private void populate ()
	{
		// The banner URL is built for the screen's width in pixels, with the other numeric
		// arguments passed as given, and is then prefixed with the media URL.
		String photo_url = AppUtils.prefixWithMediaUrl(ImageUtils.buildImageUrl(competition.getImageUrl(), AppUtils.getScreenSize(activity).x,
				0, ImageUtils.ImageFormat.JPG, -1, 70));
		// The result is applied only when it carries a bitmap; a cached hit can arrive immediately
		// with isImmediate true. Errors leave the image view unchanged.
		VolleySingleton.getInstance(activity).getImageLoader().get(photo_url, new ImageLoader.ImageListener()
		{
			@Override
			public void onResponse (ImageLoader.ImageContainer response, boolean isImmediate)
			{
				if (response.getBitmap() != null)
					competitionImage.setImageBitmap(response.getBitmap());
			}

			@Override
			public void onErrorResponse (VolleyError error)
			{
			}
		}, AppUtils.getScreenSize(activity).x, 0, ImageView.ScaleType.FIT_XY);

		compNameText.setText(competition.getName());

		aboutText.setText(competition.getDescription());

		// The <$number$> placeholder is replaced by the count of the user's images, so a count of
		// 3 puts "3" into the translated text.
		nPhotosText.setText(AppUtils.translate(activity, "n_photos_comp").replace("<$number$>", String.valueOf(competition.countUserImages())));
		// The count text and the banner open openEntryForm only when the user has at least one
		// entry. With zero entries they have no click listeners.
		if (competition.countUserImages() > 0)
		{
			AppUtils.applyTypeface(nPhotosText);
			nPhotosText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick (View view)
				{
					openEntryForm();
				}
			});
			competitionImage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick (View view)
				{
					openEntryForm();
				}
			});
		}

		// statuses 4 and 5 show the winners, any other status shows the prizes and countdown
		if (competition.getStatus() != 4 &&
				competition.getStatus() != 5)
		{
			// The prize path also starts the countdown and attaches the upload listener. The
			// winners path hides both the upload button and the countdown text.
			populatePrizes();
		}
		else
		{
			showWinners();
		}

		// Dates and terms are shown for every status.
		showDates();
		showTerms();
	}

	private void populatePrizes ()
	{
		// The countdown runs first, so upload visibility is already set by status before the
		// listener is attached.
		startCountdown();
		setupUploadButtonListener();

		// A place line appears only when its prize string is not null. An empty string still adds
		// a line with an empty price.
		if (competition.getFirstPlacePrice() != null)
			addPrizeLine("first_prize", competition.getFirstPlacePrice());
		if (competition.getSecondPlacePrice() != null)
			addPrizeLine("comp_second_prize", competition.getSecondPlacePrice());
		if (competition.getThirdPlacePrice() != null)
			addPrizeLine("comp_third_prize", competition.getThirdPlacePrice());
	}

	private void openEntryForm ()
	{
		// The new MainPageFragment receives this competition's id and name as arguments.
		MainPageFragment fragment = new MainPageFragment();
		Bundle args = new Bundle();
		args.putString("competitionId", competition.getId());
		args.putString("competitionName", competition.getName());
		fragment.setArguments(args);

		// The flag is set before onBackPressed, so it is already true while this fragment is being
		// popped. handleFragmentExit then shows the new fragment.
		returningFromCompetition = true;
		activity.onBackPressed();
		activity.handleFragmentExit(fragment, 2, null, false);
	}

	/**
	 * Status 1 counts down to the start date and hides upload. Every other status counts down to
	 * the end date and shows upload, except status 3, which keeps it hidden. The method re-posts
	 * itself every 1000 ms while time remains.
	 * For example, 90,500 ms left becomes about 89,500 on the next tick. Once the difference goes
	 * negative, posting stops and the last text stays on screen.
	 */
	private void startCountdown ()
	{
		long milliUntilEnd;
		if (competition.getStatus() == 1)
		{
			milliUntilEnd = competition.getFromDate().getTimeInMillis() - Calendar.getInstance().getTimeInMillis();

			uploadButton.setVisibility(View.GONE);
		}
		else
		{
			milliUntilEnd = competition.getToDate().getTimeInMillis() - Calendar.getInstance().getTimeInMillis();

			uploadButton.setVisibility(competition.getStatus() == 3 ? View.GONE : View.VISIBLE);
		}

		// A difference of exactly zero still shows a duration and posts one more tick. That tick
		// computes a negative value and stops.
		if (milliUntilEnd >= 0)
		{
			String durationString = AppUtils.formatDuration(milliUntilEnd, activity);

			if (competition.getStatus() == 1)
			{
				timeLeftText.setText(AppUtils.translate(activity, "starting_in").replace("<$time$>", durationString).
						replace("<$competition$>", competition.getName()));
			}
			else
			{
				timeLeftText.setText(AppUtils.translate(activity, "comp_happening").replace("<$time$>", durationString).
						replace("<$competition$>", competition.getName()));
			}

			// Removing before posting keeps at most one tick pending, although startCountdown is
			// called both from populatePrizes and from the runnable.
			countdownHandler.removeCallbacks(countdownRunnable);
			countdownHandler.postDelayed(countdownRunnable, 1000);
		}
	}

	private void addPrizeLine (String prizeText, String price)
	{
		TextView prizeLabel = createPrizeTextView();

		// For example, a label "First prize" and price "$100" give "First prize  -  $100". The red
		// and bold spans start at the first occurrence of the price and cover its length.
		String fullPrize = AppUtils.translate(activity, prizeText) + "  -  " + price;
		SpannableString prizeString = new SpannableString(fullPrize);
		prizeString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.red)),
				fullPrize.indexOf(price), fullPrize.indexOf(price) + price.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		prizeString.setSpan(new CustomTypefaceSpan("", AppUtils.getTypeface(activity, R.raw.lato_bold)),
				fullPrize.indexOf(price), fullPrize.indexOf(price) + price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		prizeLabel.setText(prizeString);

		LinearLayout.LayoutParams prizeParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The 10dp top margin spaces each prize line from the one above.
		prizeParams.topMargin = AppUtils.dpToPx(10, activity);
		prizesContainer.addView(prizeLabel, prizeParams);
	}

	/**
	 * Builds the winners view. It hides upload and the countdown, then
	 * collects the winner ids of all three places without duplicates, so a user who placed twice
	 * is fetched once in a single request.
	 */
	private void showWinners ()
	{
		uploadButton.setVisibility(View.GONE);
		timeLeftText.setVisibility(View.GONE);


		ArrayList<String> winners = new ArrayList<>();
		for (String id : competition.getFirstPlaceWinners())
		{
			if (!winners.contains(id))
			{
				winners.add(id);
			}
		}
		for (String id : competition.getSecondPlaceWinners())
		{
			if (!winners.contains(id))
			{
				winners.add(id);
			}
		}
		for (String id : competition.getThirdPlaceWinners())
		{
			if (!winners.contains(id))
			{
				winners.add(id);
			}
		}

		// With no winner ids there is no request, and addWinners runs with an empty list, which
		// adds no lines.
		if (!winners.isEmpty())
		{
			ApiClient.buildUserIdentity().fetchFetishers(activity, winners, new ApiClient.FetisherListener()
			{
				@Override
				public void onResult (ArrayList<WPRFetisher> fetishers)
				{
					addWinners(fetishers);
				}

				@Override
				public void onError (int networkErrorCode)
				{
					// On a network error the list is empty, so no winner lines are added. Dates
					// and terms are still shown.
					addWinners(new ArrayList<WPRFetisher>());
				}
			});
		}
		else
		{
			addWinners(new ArrayList<WPRFetisher>());
		}
	}

	/**
	 * Places are added in the order 1, 2, 3, so first place sits at the top of the container.
	 */
	private void addWinners (ArrayList<WPRFetisher> fetishers)
	{
		addWinnersForPlace(1, competition.getFirstPlacePrice(), competition.getFirstPlaceWinners(), fetishers);
		addWinnersForPlace(2, competition.getSecondPlacePrice(), competition.getSecondPlaceWinners(), fetishers);
		addWinnersForPlace(3, competition.getThirdPlacePrice(), competition.getThirdPlaceWinners(), fetishers);
	}

	private void addWinnersForPlace (int place, String price, ArrayList<String> winners, ArrayList<WPRFetisher> fetishers)
	{
		boolean isFirst = true;
		for (String winnerId : winners)
		{
			for (final WPRFetisher winner : fetishers)
			{
				if (winner.getUserId().equals(winnerId))
				{
					TextView prizeLabel = createPrizeTextView();

					// For example, place 2, username "user1", translation "won" and price "$50"
					// give "#2  -  user1 won $50". A null price prints as "null", and the bold
					// span below is skipped.
					String fullPrize = "#" + place + "  -  " + winner.getUsername() + " " + AppUtils.translate(activity, "won") + " " + price;
					SpannableString prizeString = new SpannableString(fullPrize);
					int userStart = fullPrize.indexOf(winner.getUsername());
					int userEnd = userStart + winner.getUsername().length();

					// LinkMovementMethod is required for the ClickableSpan on the username to
					// receive taps.
					prizeLabel.setMovementMethod(LinkMovementMethod.getInstance());

					prizeString.setSpan(new ClickableSpan()
					{
						@Override
						public void onClick (View view)
						{
							// A tap first checks the current user's block list, then the list of
							// users who blocked them, and shows a dismissable message for either.
							// Only otherwise is the profile fetched and opened.
							if (GlobalData.getGlobal().getMySelf().getMyBlocks().contains(winner.getUserId()))
							{
								activity.showTextOverlay(AppUtils.translate(activity, "cant_access_blocked1"),
										AppUtils.translate(activity, "ok"), null,
										true, new View.OnClickListener()
										{
											@Override
											public void onClick (View view)
											{
												activity.hideOverlay(true);
											}
										});
							}
							else if (GlobalData.getGlobal().getMySelf().getBlockedBy().contains(winner.getUserId()))
							{
								activity.showTextOverlay(AppUtils.translate(activity, "guy_blocked_you"),
										AppUtils.translate(activity, "ok"), null,
										true, new View.OnClickListener()
										{
											@Override
											public void onClick (View view)
											{
												activity.hideOverlay(true);
											}
										});
							}
							else
								ApiClient.buildUserIdentity().fetchMySelf(activity, winner.getUserId(), new ApiClient.MySelfCallback()
								{
									@Override
									public void onResult (WPRFetisher user)
									{
										activity.openProfile(user, (String) null);
									}

									@Override
									public void onError (int code)
									{
										activity.showNetworkErrorPopup();
									}
								}, new ApiClient.CountIntCallback()
								{
									@Override
									public void onError (int code)
									{
										activity.showNetworkErrorPopup();
									}
								});
						}
					}, userStart, userEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					prizeString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.red)),
							userStart, userEnd,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					if (price != null)
						prizeString.setSpan(new CustomTypefaceSpan("", AppUtils.getTypeface(activity, R.raw.lato_bold)),
								fullPrize.indexOf(price), fullPrize.indexOf(price) + price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					prizeLabel.setText(prizeString);

					LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					containerParams.topMargin = AppUtils.dpToPx(isFirst ? 10 : 5, activity);
					prizesContainer.addView(prizeLabel, containerParams);

					isFirst = false;
					break;
				}
			}
		}
	}

	private void showDates ()
	{
		// This constructor uses the default locale, so month abbreviations follow the device
		// language.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, yyyy HH:mm");

		// Without an event, both dates are shifted by the global NY offset and labelled "(EST)".
		// With an event, they use the event's UTC offset and have no label.
		if (event == null)
			datesText.setText(dateFormat.format(competition.getFromDateWithOffset(GlobalData.getGlobal().getNyOffset()).getTime()) +
					" - " + dateFormat.format(competition.getToDateWithOffset(GlobalData.getGlobal().getNyOffset()).getTime()) + " (EST)");
		else
			datesText.setText(dateFormat.format(competition.getFromDateWithOffset((float) event.getUtcOffset()).getTime()) +
					" - " + dateFormat.format(competition.getToDateWithOffset((float) event.getUtcOffset()).getTime()));
	}

	private void showTerms ()
	{
		// The whole translated string becomes one red link. A tap opens the competition's terms
		// URL through an ACTION_VIEW intent started from this fragment.
		final String alltermsString = AppUtils.translate(activity, "terms_conds3");
		SpannableString terms_conds = new SpannableString(alltermsString);
		termsText.setMovementMethod(LinkMovementMethod.getInstance());
		terms_conds.setSpan(new ClickableSpan()
		{
			@Override
			public void onClick (View widget)
			{
				String url = competition.getTermsUrl();
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		}, 0, alltermsString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		terms_conds.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.red)),
				0, alltermsString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		termsText.setText(terms_conds);
	}

	private void setupUploadButtonListener ()
	{
		// Status 3 hides upload and attaches no listener. startCountdown also hides the button for
		// statuses 1 and 3.
		if (competition.getStatus() == 3)
		{
			uploadButton.setVisibility(View.GONE);
		}
		else
		{
			uploadButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick (View view)
				{
					// Upload is refused when there is an event that is either not ongoing or has
					// getDistance() above 100.0. Without an event, no location or timing check is
					// made.
					if (event != null && (!event.isOngoing() || event.getDistance() > 100.0))
					{
						activity.showTextOverlay(AppUtils.translate(activity, "not_around_event"),
								AppUtils.translate(activity, "ok48"), null,
								true, new View.OnClickListener()
								{
									@Override
									public void onClick (View view)
									{
										activity.hideOverlay(true);
									}
								});
					}
					else
					{
						photoChooser = new ActionSheet(activity);
						ArrayList<String> actions = new ArrayList<>();
						// onItemSelected matches these exact strings, so the two lists must stay
						// identical.
						actions.add("phone_gallery2");
						actions.add("camera2");

						// The edit option is offered only when the user already has files in this
						// event.
						if (event != null && GlobalData.getInstance().getMySelf().countFilesInEvent(event.getEventId()) > 0)
						{
							actions.add("edit7");
						}

						photoChooser.show(actions, "close16", new ActionSheet.ActionSheetListener()
						{
							@Override
							public void onItemSelected (String item)
							{
								if (item.equals("camera2"))
								{
									// Camera and gallery both stop with a message when the user
									// can add no more pictures to the event. With no event, this
									// check is skipped.
									if (event != null && !GlobalData.getInstance().getMySelf().canAddEventPicture(event.getEventId()))
									{
										activity.showTextOverlay(AppUtils.translate(activity, "no_more_photos"),
												AppUtils.translate(activity, "ok"), null,
												true, new View.OnClickListener()
												{
													@Override
													public void onClick (View view)
													{
														activity.hideOverlay(true);
													}
												});
									}
									else
									{
										// Only a RESULT_OK result goes on to handleUploadResult,
										// so a cancelled capture does nothing.
										activity.captureImageForEvent(event, competition, false,
												true, false, false, new BaseActivity.ActivityResultCallback()
												{
													@Override
													public void onResult (int resultCode, Intent data)
													{
														if (resultCode == Activity.RESULT_OK)
														{
															handleUploadResult(data);
														}
													}
												});
									}
								}
								else if (item.equals("phone_gallery2"))
								{
									if (event != null && !GlobalData.getInstance().getMySelf().canAddEventPicture(event.getEventId()))
									{
										activity.showTextOverlay(AppUtils.translate(activity, "no_more_photos"),
												AppUtils.translate(activity, "ok"), null,
												true, new View.OnClickListener()
												{
													@Override
													public void onClick (View view)
													{
														activity.hideOverlay(true);
													}
												});
									}
									else
									{
										// Unlike the camera path, the gallery receives the
										// competition only when there is no event.
										activity.pickImageForEvent(event, event == null ? competition : null, false,
												true, false, false, new BaseActivity.ActivityResultCallback()
												{
													@Override
													public void onResult (int resultCode, Intent data)
													{
														if (resultCode == Activity.RESULT_OK)
														{
															handleUploadResult(data);
														}
													}
												});
									}
								}
								else if (item.equals("edit7"))
								{
									Intent i = new Intent(activity, AddPhotosTabbedActivity.class);

									// The editing activity is started from this fragment with
									// request code 5.
									startActivityForResult(i, 5);
								}
							}
						});
					}
				}
			});

		}
	}


	/**
	 * This builds a FileModel from the capture or pick result. PROFILE and CATEGORY both map the
	 * category id, parsed as an integer, to a GroupCategory, and Integer.valueOf throws
	 * NumberFormatException on a non-numeric id. EVENT stores the category id as the event id. Any
	 * other type leaves the category unset.
	 */
	private void handleUploadResult (Intent data)
	{
		FileModel file = new FileModel();
		FileUploadCategory selectedCategory = data.getParcelableExtra("selectedCategory");
		if (selectedCategory.getType() == FileUploadCategory.UploadType.PROFILE)
		{
			file.setFileCategory(AppTypes.GroupCategory.get(Integer.valueOf(selectedCategory.getCategoryId())));
		}
		else if (selectedCategory.getType() == FileUploadCategory.UploadType.CATEGORY)
		{
			file.setFileCategory(AppTypes.GroupCategory.get(Integer.valueOf(selectedCategory.getCategoryId())));
		}
		else if (selectedCategory.getType() == FileUploadCategory.UploadType.EVENT)
		{
			file.setFileCategory(AppTypes.GroupCategory.EVENT);
			file.setEventId(selectedCategory.getCategoryId());
		}

		// A competition id is attached only when the result's "competitionOn" extra is true; a
		// missing extra counts as false.
		if (data.getBooleanExtra("competitionOn", false))
		{
			file.setCompetitionId(selectedCategory.getCompetitionId());
		}

		final String fullImagePath = data.getStringExtra("fullImagePath");

		Bitmap fullBitmap = null;
		// The bitmap is loaded only when a path was returned. Otherwise null is passed to the
		// upload.
		if (fullImagePath != null)
		{
			fullBitmap = ImageUtils.loadBitmap(fullImagePath);
		}

		ImageCropObject imageCropObject = data.getParcelableExtra("imageCropObject");
		if (imageCropObject != null)
		{
			file.setCropObject(imageCropObject);
		}

		file.setDescription(data.getStringExtra("description"));

		//upload full image
		uploadFullImage(fullImagePath, fullBitmap, imageCropObject, file);

	}

	private void uploadFullImage (final String fullImagePath, Bitmap fullBitmap, ImageCropObject
			imageCropObject, FileModel file)
	{
		// The temporary image file is deleted on success and on both error callbacks, so it does
		// not stay on disk after the attempt.
		ApiClient.buildUserIdentity().uploadImage(fullBitmap,
				AppTypes.ImageUsage.FullImage, null, null, imageCropObject, file,
				new ApiClient.ImageUploadCallback()
				{
					@Override
					public void onResult (FileModel fullImageFile)
					{
						if (fullImagePath != null)
							new File(fullImagePath).delete();

						// A returned file is appended to the user's files and then sorted, so the
						// list keeps whatever order sortFiles enforces.
						if (fullImageFile != null)
						{
							//Add file to own files
							GlobalData.getInstance().getMySelf().getFiles().add(fullImageFile);
							GlobalData.getInstance().getMySelf().sortFiles();
						}
					}

					@Override
					public void onError (int code)
					{
						if (fullImagePath != null)
							new File(fullImagePath).delete();
						activity.showNetworkErrorPopup();
					}

					@Override
					public void onComplete (String message)
					{

					}
				}, new ApiClient.CodeCallback()
				{
					@Override
					public void onError (int code)
					{
						if (fullImagePath != null)
							new File(fullImagePath).delete();
						activity.showNetworkErrorPopup();
					}
				});
	}

	@Override
	public void showPopup () {}

	@Override
	public boolean canOpen (Class fragmentType)
	{
		// Returns true after closing something itself: first an open photo chooser, otherwise a
		// ChildDetailFragment child removed with a slide-out animation. False means nothing was
		// closed here.
		if (photoChooser != null && photoChooser.isOpen())
		{
			photoChooser.dismiss();
			return true;
		}
		else if (this.removeChildFragmentByClass(ChildDetailFragment.class, R.anim.slide_out_to_right))
		{
			return true;
		}

		return false;
	}

	@Override
	public void onResult (Intent data) {}

	@Override
	public void dismissPopup () {}

	@Override
	public void notifyChildFragments () {}

	public boolean getReturningFromCompetition() {
		return returningFromCompetition;
	}

	/**
	 * Each prize or winner line is a single-line auto-resizing text view in the default text
	 * colour, with a base size of 16sp.
	 */
	private TextView createPrizeTextView() {
		TextView prizeLabel = new AutoResizeTextView(activity);
		prizeLabel.setTextColor(ContextCompat.getColor(activity, R.color.text_default_color));
		prizeLabel.setTextSize(16f);
		prizeLabel.setMaxLines(1);
		return prizeLabel;
	}
}
