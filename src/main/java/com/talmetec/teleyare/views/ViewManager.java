/*
 * Central helper for user feedback and navigation, reached through getInstance so every screen
 * shares one object. Message methods take language keys, translate them through Language, and show
 * them as snackbars, toasts, alert dialogs or a wait dialog. Other methods launch settings, store
 * pages, share choosers and activities, or format expert prices, call counts, relative dates and
 * state colours. The shared fields hold one wait dialog, one custom snackbar view with its pending
 * auto-hide, and one indefinite no-internet snackbar, so a hide call acts on whatever the most
 * recent show call stored.
 */
package com.talmetec.teleyare.views;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.BaseActivity;
import com.talmetec.teleyare.activities.CalendarActivity;
import com.talmetec.teleyare.activities.CategoryListActivity;
import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.activities.PhotoViewActivity;
import com.talmetec.teleyare.controllers.ExpertWorkingTimeController;
import com.talmetec.teleyare.controllers.MyService;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.controllers.push.notification.PushNotificationController;
import com.talmetec.teleyare.controllers.webservice.CallRequestWebservice;
import com.talmetec.teleyare.dialogs.AlertDialog;
import com.talmetec.teleyare.dialogs.CallInOffTimeDialog;
import com.talmetec.teleyare.dialogs.SuggestCategoryDialog;
import com.talmetec.teleyare.helper.Helper;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.CategoryModel;
import com.talmetec.teleyare.models.ExpertWorkingTimeModel;
import com.talmetec.teleyare.models.UserModel;

import java.util.Date;

/**
 * Most view-based methods do nothing when given a null view, but several others call methods on
 * their arguments straight away and need them non-null.
 */
public class ViewManager
{
	/**
	 * Created lazily by getInstance and never replaced, so the dialog and snackbar fields below
	 * live as long as the process.
	 */
	static private ViewManager instance;

	/**
	 * Selects how showMessage presents a message; any other int passed there shows nothing.
	 */
	public final static int SHOWING_MESSAGE_TYPE_SNACK_BAR = 1;
	public final static int SHOWING_MESSAGE_TYPE_TOAST = 2;
	public final static int SHOWING_MESSAGE_TYPE_WAIT_DIALOG = 3;

	/**
	 * The one wait dialog this object tracks: set by showPleaseWaitDialog, dismissed by
	 * hidePleaseWaitDialog and hidden by showNotFoundExpertDialog; null until the first wait
	 * dialog is shown.
	 */
	private ProgressDialog mProgressDialog;

	public void showMessageErrorForTimeout(View aView)
	{
		// Defaults to a snackbar with no action button.
		showMessageErrorForTimeout(aView, SHOWING_MESSAGE_TYPE_SNACK_BAR);
	}


	public void showMessageErrorForTimeout(View aView, int showingMessageType)
	{
		showMessageErrorForTimeout(aView, null, showingMessageType, null);
	}


	public void showMessageErrorForTimeout(View aView, String actionText, View.OnClickListener onClickListener)
	{
		showMessageErrorForTimeout(aView, actionText, SHOWING_MESSAGE_TYPE_SNACK_BAR, onClickListener);
	}


	/**
	 * With a null view nothing is shown whichever presentation type is asked for.
	 */
	public void showMessageErrorForTimeout(View aView, String actionText, int showingMessageType, View.OnClickListener onClickListener)
	{
		if (aView != null)
		{
			// showMessage takes the language key and translates it itself.
			showMessage(
					aView,
					"connection_error_in_receiving_data",
					actionText,
					showingMessageType,
					onClickListener);
		}
	}


	public void showOKDialog(Context context, String title, String message)
	{
		showOKDialog(context, title, message, null);
	}


	/**
	 * Title and message are shown exactly as given, not looked up as language keys; only the
	 * button label is translated, and a null context shows nothing.
	 */
	public void showOKDialog(Context context, String title, String message, final DialogInterface.OnClickListener onOKClick)
	{
		if (context != null)
		{
			Language mLanguage = Language.getInstance(context);
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);

			alertDialog.setPositiveButton(mLanguage.getText("ok"), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The caller's listener runs first and the dialog is cancelled afterwards, so
					// the listener still sees an open dialog.
					if (onOKClick != null)
					{
						onOKClick.onClick(dialog, which);
					}
					dialog.cancel();
				}
			});

			alertDialog.show();
		}
	}


	/**
	 * Shows a short toast on the given activity; the activity must be non-null because it supplies
	 * both the context and the language.
	 */
	public void showSuccessSubmit(final BaseActivity activity)
	{
		Language mLanguage = Language.getInstance(activity);
		Toast.makeText(activity, mLanguage.getText("submit_success"), Toast.LENGTH_SHORT).show();
	}


	/**
	 * Opens the system details page for this app, built from its package name.
	 */
	public void showPermissionPage(final Context context)
	{
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse("package:" + context.getPackageName()));
		// NEW_TASK lets a non-activity context start it; NO_HISTORY and EXCLUDE_FROM_RECENTS keep
		// the settings page out of the back stack and the recents list once the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}


	/**
	 * The view must be non-null, since its context builds both the dialog and the webservice;
	 * cancel only closes the dialog.
	 */
	public void showContactToSupportDialog(final View aView)
	{
		final Language mLanguage = Language.getInstance(aView.getContext());
		AlertDialog.Builder builder = new AlertDialog.Builder(aView.getContext());
		builder.setMessage(mLanguage.getText("contact_to_support_description"));

		builder.setNegativeButton(mLanguage.getText("cancel"), null);
		builder.setPositiveButton(mLanguage.getText("call"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialogInterface, int i)
			{
				// The request is made only when the call button is pressed, with the same view
				// passed on for its own feedback.
				CallRequestWebservice callRequestWebservice = new CallRequestWebservice(aView.getContext());
				callRequestWebservice.makeRequestForContactUs(aView, "0");
			}
		});

		builder.setCancelable(true);
		builder.setTitle(mLanguage.getText("contact_us"));
		builder.show();
	}


	/**
	 * Expects a wait dialog to have been shown earlier, because mProgressDialog is used without a
	 * null check. hide keeps that dialog object, so a later hidePleaseWaitDialog can still dismiss
	 * it.
	 */
	public void showNotFoundExpertDialog(BaseActivity activity, final DialogInterface.OnClickListener onOKClick)
	{
		Language mLanguage = Language.getInstance(activity);

		mProgressDialog.hide();
		showOKDialog(activity, mLanguage.getText("teleyare"), mLanguage.getText("not_any_experts"), onOKClick);
	}


	public void showSuggestCategoryDialog(BaseActivity activity, CategoryModel rootCategory)
	{
		SuggestCategoryDialog dialog = new SuggestCategoryDialog(activity, rootCategory);
		dialog.show();
	}


	/**
	 * The error dialog comes from the push notification controller; the given runnable must be
	 * non-null.
	 */
	public void showMessage_notValidGooglePlayService(BaseActivity activity, final Runnable onCancelListener)
	{
		PushNotificationController pushNotificationController = PushNotificationController.getInstance(activity);

		Dialog dialog = pushNotificationController.getGooglePlayServiceErrorDialog();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				// Runs only when the dialog is cancelled (for example by back or an outside
				// touch), not on every way it can close.
				onCancelListener.run();
			}
		});

		dialog.show();
	}


	public void startService_forCheckingApplicationUpdate(Context context)
	{
		Intent myIntent = new Intent(context, MyService.class);
		// The action tells MyService which job to run.
		myIntent.setAction(MyService.ACTION_CHECK_FOR_UPDATE);
		context.startService(myIntent);
	}


	public void goUpdateGooglePlay(Context context)
	{
		final String appPackageName = context.getPackageName();

		// A plain web link to the store page; the system picks whichever app handles it.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));

		context.startActivity(i);
	}


	/**
	 * Uses the market scheme and wraps it in a chooser, so any installed store that handles the
	 * scheme can be picked.
	 */
	public void goUpdateOtherMarkets(Context context)
	{
		String appPackageName = context.getPackageName();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));

		context.startActivity(Intent.createChooser(intent, "choose"));
	}


	public void goUpdateMarcket(Context context)
	{
		final String appPackageName = context.getPackageName();

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));

		context.startActivity(i);
	}


	public void startActivityForShowingBitmapOf(BaseActivity activity, Bitmap bitmap, ImageView sharedElement)
	{
		PhotoViewActivity.startActivity(activity, bitmap, sharedElement);
	}


	/**
	 * Builds the text telling the user that the expert has switched off immediately. The expert's
	 * stored value is in seconds and is turned into milliseconds before it is compared with the
	 * current server time from the working-time controller.
	 */
	public String getImmediatelyOffMessageText(Context context, UserModel expert)
	{
		Language mLanguage = Language.getInstance(context);
		String messageText;

		ExpertWorkingTimeController expertWorkingTimeController = new ExpertWorkingTimeController(G.serverTimeInMilliSecond);
		long expertImmediatelyOff = expert.getImmediatelyOffWorkInSecond() * 1000L;
		long nowServerTime = expertWorkingTimeController.getOnlineServerTime().getTime().getTime();
		long differenceBetweenTheTwo = nowServerTime - expertImmediatelyOff;

		// average Gregorian year in milliseconds
		long aYear = 31556952000L;
		// A gap of more than a year in either direction is read as "off until further notice". For
		// example a stored value of 0 seconds gives a difference equal to the whole server time,
		// far beyond one year, so the open-ended text is chosen.
		if (Math.abs(differenceBetweenTheTwo) > aYear)
		{
			messageText = mLanguage.getText("expert_is_off_immediately_to_next_notice");
		}
		else
		{
			// Otherwise the exact end date comes from the controller and is put into the
			// translated format string.
			ExpertWorkingTimeController offWorkingTimeController = new ExpertWorkingTimeController(G.serverTimeInMilliSecond);
			Date acurateImmediatelyOffDate = offWorkingTimeController.getImmediatelyOffWorkOfExpert(expert);
			messageText = String.format(mLanguage.getText("expert_is_off_immediately_to"), Helper.getStringDate(acurateImmediatelyOffDate));
		}

		return messageText;
	}


	/**
	 * Sends the link as plain text through a chooser; the title goes in both the subject and title
	 * extras, and the link is the body text.
	 */
	private void shareLink(Context context, String link, String linkTitle)
	{
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		// Lets the receiving activity be cleared from this task when the task is reset.
		share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		share.putExtra(Intent.EXTRA_SUBJECT, linkTitle);
		share.putExtra(Intent.EXTRA_TITLE, linkTitle);
		share.putExtra(Intent.EXTRA_TEXT, link);
		context.startActivity(Intent.createChooser(share, "Share link!"));
	}


	/**
	 * Link and title are both language strings, so each language can share its own link.
	 */
	public void shareTeleyare(BaseActivity activity)
	{
		final String link = Language.getInstance(activity).getText("share_link");
		final String formatDownloadWebLink = "<a href=\"%s\">%s</a>";
		final String linkTitle = Language.getInstance(activity).getText("share_link_title");
		String.format(formatDownloadWebLink, link, linkTitle);

		ViewManager.getInstance().shareLink(activity, link, linkTitle);
	}


	/**
	 * Builds a share text for an expert from a translated format string and sends it through a
	 * chooser whose subject is the translated title key.
	 */
	public void shareExpertOrTelefun(Context context, UserModel expert, String formatShareTextKey, String shareTitleKey)
	{
		int MAX_RATE_EXPERT = 5;

		String shareBody = "a problem in sharing...";
		String formatShareText = Language.getInstance(context).getText(formatShareTextKey);
		// Format strings store line breaks as three dashes; the pattern has no regex
		// metacharacters, so each run of three becomes one newline.
		formatShareText = formatShareText.replaceAll("---", "\n");
		try
		{
			// The argument order is fixed for every format string: full name, short bio, price,
			// average rate, the maximum of 5, then the expert number twice.
			shareBody = String.format(
					formatShareText,
					expert.getFullName(),
					expert.getShortBio(),
					expert.getPrice(),
					expert.getAverageRate(),
					MAX_RATE_EXPERT,
					expert.getExpertNumber(),
					expert.getExpertNumber());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Two visit-card links for the expert number, suffixed -1 and -2, are always appended,
		// even after a formatting failure.
		shareBody += "\r\n\r\nhttp://core.visitcard.example/_visitcard/" + expert.getExpertNumber() + "-1";
		shareBody += "\r\nhttp://core.visitcard.example/_visitcard/" + expert.getExpertNumber() + "-2";

		final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, Language.getInstance(context).getText(shareTitleKey));
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		context.startActivity(Intent.createChooser(sharingIntent, "Share using"));
	}


	public void shareExpert(Context context, UserModel uModel)
	{
		shareExpertOrTelefun(
				context,
				uModel,
				"format_share_expert_text",
				"share_expert_title");
	}


	public void shareTelefun(Context context, UserModel uModel)
	{
		shareExpertOrTelefun(
				context,
				uModel,
				"format_share_telefun_text",
				"share_telefun_title");
	}


	/**
	 * Overloads fill defaults: 0 for background and action colour means leave the snackbar's own
	 * style, and the duration is long.
	 */
	public void showSnack(View aView, String message_key)
	{
		showSnack(aView, message_key, 0, 0, null, null);
	}


	public void showSnack(View aView, String message_key, int backgroundResId)
	{
		showSnack(aView, message_key, backgroundResId, 0, null, null);
	}


	public void showSnack(View aView, String message_key, String actionTitle_key, View.OnClickListener onClickListener)
	{
		showSnack(aView, message_key, 0, 0, actionTitle_key, onClickListener);
	}


	public void showSnack(View aView, String message_key, int backgroundResId, int actionColor, String actionTitle_key, View.OnClickListener onClickListener)
	{
		showSnack(aView, message_key, Snackbar.LENGTH_LONG, backgroundResId, actionColor, actionTitle_key, onClickListener);
	}


	/**
	 * The message and action title are language keys. The action is added only when both the key
	 * and the listener are non-null, and a colour of 0 leaves the action colour unchanged.
	 */
	public void showSnack(View aView, String message_key, int duration, int backgroundResId, int actionColor, String actionTitle_key, View.OnClickListener onClickListener)
	{
		if (aView != null)
		{
			Language mLanguage = Language.getInstance(aView.getContext());
			Snackbar snackBar = Snackbar.make(aView, mLanguage.getText(message_key), duration);
			if (backgroundResId != 0)
			{
				snackBar.getView().setBackgroundResource(backgroundResId);
			}
			if (actionTitle_key != null && onClickListener != null)
			{
				snackBar.setAction(Language.getInstance(aView.getContext()).getText(actionTitle_key), onClickListener);
			}
			if (actionColor != 0)
			{
				snackBar.setActionTextColor(actionColor);
			}

			snackBar.show();
		}
	}


	/**
	 * Pending auto-hide for the custom snackbar; non-null only while a hide is scheduled.
	 */
	private Handler mCustomSnackBarHandler;
	/**
	 * The last custom snackbar view shown, which the timer and hideCustomSnackBar both hide.
	 */
	private View mCustomSnackBarView;

	/**
	 * The view must be non-null for its context; the optional second line is added only when the
	 * given text is non-empty.
	 */
	public void showMessage_callingToExpert(View customSnackBarView, int textViewResId, String maximumLengthToCallToExpert)
	{
		Language mLanguage = Language.getInstance(customSnackBarView.getContext());
		String message = mLanguage.getText("connecting_to_expert");

		if (maximumLengthToCallToExpert != null && !maximumLengthToCallToExpert.equals(""))
		{
			message += "\n" + maximumLengthToCallToExpert;
		}

		m_showMessage_customSnackBar(customSnackBarView, textViewResId, message);
	}


	/**
	 * Standard snackbar variant with the same translated message.
	 */
	public void showMessage_callingToExpert(View aView)
	{
		if (aView != null)
		{
			Language mLanguage = Language.getInstance(aView.getContext());
			Snackbar snackbar = Snackbar.make(aView, mLanguage.getText("connecting_to_expert"), Snackbar.LENGTH_LONG);
			snackbar.setActionTextColor(Color.RED);
			snackbar.show();
		}
	}


	public void showMessageFor_sendRequestCallToExpert(View customSnackBarView, int textViewResId)
	{
		Language mLanguage = Language.getInstance(customSnackBarView.getContext());
		String message = mLanguage.getText("call_request_sent");

		m_showMessage_customSnackBar(customSnackBarView, textViewResId, message);
	}


	public void hideCustomSnackBar()
	{
		if (mCustomSnackBarView != null)
		{
			mCustomSnackBarView.setVisibility(View.GONE);
		}
	}


	/**
	 * Puts the text into the layout's own message TextView and makes the view visible; the view is
	 * remembered so it can be hidden later.
	 */
	private void m_showMessage_customSnackBar(View customSnackBarView, int textViewResId, String message)
	{
		if (customSnackBarView != null)
		{
			mCustomSnackBarView = customSnackBarView;
			TextView tvMessage = (TextView) customSnackBarView.findViewById(R.id.tvSnackBarMessage);
			tvMessage.setText(message);
			customSnackBarView.setVisibility(View.VISIBLE);

			// Only one hide is scheduled at a time: a second call within the 30 seconds does not
			// restart the timer, so the view may be hidden sooner than 30 seconds after that call.
			if (mCustomSnackBarHandler == null)
			{
				// A Handler made with no looper argument posts to the calling thread's looper, so
				// this must be called from a thread that has one, such as the main thread.
				mCustomSnackBarHandler = new Handler();
				mCustomSnackBarHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// Hides whichever view was stored last, which may differ from the view
						// shown when the timer started.
						mCustomSnackBarView.setVisibility(View.GONE);
						mCustomSnackBarHandler = null;
					}
				}, 30 * 1000);
			}
		}
	}


	public void showMessage_notInternetAccess(View aView)
	{
		showMessage_notInternetAccess(aView, null, null);
	}


	/**
	 * The snackbar stays until dismissed and is stored so hideMessage_notInternetAccess can close
	 * it. Unlike the other snackbars, the action text here is shown as given, not translated, and
	 * is added only when it is non-empty and a listener exists.
	 */
	public void showMessage_notInternetAccess(View aView, String actionText, View.OnClickListener onClickListener)
	{
		// Cleared first, so with a null view the hide method has nothing left to dismiss.
		mSnackBarForCheckInternetAccess = null;
		if (aView != null)
		{
			Language mLanguage = Language.getInstance(aView.getContext());
			mSnackBarForCheckInternetAccess = Snackbar.make(aView, mLanguage.getText("no_internet_connection"), Snackbar.LENGTH_INDEFINITE);
			mSnackBarForCheckInternetAccess.getView().setBackgroundResource(R.color.backgroundColorError);
			mSnackBarForCheckInternetAccess.setActionTextColor(Color.WHITE);
			if (actionText != null && !actionText.equals("") && onClickListener != null)
			{
				mSnackBarForCheckInternetAccess.setAction(actionText, onClickListener);
			}

			mSnackBarForCheckInternetAccess.show();
		}
	}


	public void hideMessage_notInternetAccess()
	{
		if (mSnackBarForCheckInternetAccess != null)
		{
			mSnackBarForCheckInternetAccess.dismiss();
		}
	}


	/**
	 * The indefinite no-internet snackbar, or null when none was shown by the last call.
	 */
	private Snackbar mSnackBarForCheckInternetAccess;

	/**
	 * The title is shown as given; only the message is translated.
	 */
	public void showMessage_notInternetAccessDialog(View aView, String title)
	{
		if (aView != null)
		{
			Language mLanguage = Language.getInstance(aView.getContext());
			showOKDialog(aView.getContext(), title, mLanguage.getText("no_internet_connection"));
		}
	}


	/**
	 * Here the message is a language key; it is translated by the snackbar, toast or wait-dialog
	 * path chosen.
	 */
	public void showMessage(View aView, String message, int showingMessageType)
	{
		showMessage(aView, message, null, showingMessageType, null);
	}


	/**
	 * Uses the default please-wait text key.
	 */
	public ProgressDialog showPleaseWaitDialog(Context context)
	{
		return showPleaseWaitDialog(context, "please_wait");
	}


	/**
	 * The key is translated for the message; the dialog cannot be cancelled by the user, so it
	 * stays until hidePleaseWaitDialog or another call replaces it.
	 */
	public ProgressDialog showPleaseWaitDialog(Context context, String customTitleKey)
	{
		// Each call replaces the stored dialog, so the one shown before is dismissed first; else
		// nothing could dismiss it any more.
		hidePleaseWaitDialog();
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage(Language.getInstance(context).getText(customTitleKey));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		return mProgressDialog;
	}


	/**
	 * Does nothing before any wait dialog was shown; the field is kept after dismissing.
	 */
	public void hidePleaseWaitDialog()
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}
	}


	/**
	 * Sends the message to the presentation named by showingMessageType; for the wait dialog the
	 * message key becomes its text.
	 */
	public void showMessage(View aView, String message, String actionText, int showingMessageType, View.OnClickListener onClickListener)
	{
		if (aView != null)
		{
			switch (showingMessageType)
			{
				case SHOWING_MESSAGE_TYPE_SNACK_BAR:
					m_showMessage_snackBar(aView, message, actionText, onClickListener);
					break;
				case SHOWING_MESSAGE_TYPE_TOAST:
					m_showMessage_toast(aView, message);
					break;
				case SHOWING_MESSAGE_TYPE_WAIT_DIALOG:
				{
					showPleaseWaitDialog(aView.getContext(), message);
				}
				break;
			}
		}
	}


	/**
	 * Translates the key before showing a short toast.
	 */
	private void m_showMessage_toast(View aView, String message)
	{
		Toast.makeText(aView.getContext(), Language.getInstance(aView.getContext()).getText(message), Toast.LENGTH_SHORT).show();
	}


	/**
	 * Action text is a language key here and is used only together with a listener.
	 */
	private void m_showMessage_snackBar(final View aView, String message, String actionText, View.OnClickListener onClickListener)
	{
		if (aView != null && aView.getContext() != null)
		{
			Language mLanguage = Language.getInstance(aView.getContext());
			Snackbar snack = Snackbar.make(aView, mLanguage.getText(message), Snackbar.LENGTH_LONG);

			if (onClickListener != null && actionText != null)
			{
				snack.setAction(Language.getInstance(aView.getContext()).getText(actionText), onClickListener);
			}
			snack.show();
		}
	}


	/**
	 * This check-message and the ones below show a single long snackbar with a fixed key and no
	 * action.
	 */
	public void showMessage_forInvalidLengthOfVerificationCode(View aView)
	{
		if (aView != null)
		{
			Language mLanguage = Language.getInstance(aView.getContext());
			Snackbar snack = Snackbar.make(aView, mLanguage.getText("length_of_verification_code_must_be_4_digits"), Snackbar.LENGTH_LONG);
			snack.show();
		}
	}


	public void showMessage_forEmptyVerificationCode(View aView)
	{
		if (aView != null)
		{
			Language mLanguage = Language.getInstance(aView.getContext());
			Snackbar snack = Snackbar.make(aView, mLanguage.getText("please_enter_verification_code"), Snackbar.LENGTH_LONG);
			snack.show();
		}
	}


	public void showMessage_invalidVerificationCode(View aView)
	{
		if (aView != null)
		{
			Language mLanguage = Language.getInstance(aView.getContext());
			Snackbar snack = Snackbar.make(aView, mLanguage.getText("invalid_verification_code"), Snackbar.LENGTH_LONG);
			snack.show();
		}
	}


	/**
	 * The activity must be non-null; when a next working slot exists, the in-off-time call dialog
	 * is shown instead of a plain message.
	 */
	public void showMessage_expertIsOffline(BaseActivity activity, UserModel expert)
	{
		// With no working slot there is no next working time to show or to be reminded of.
		if (new ExpertWorkingTimeController().getNextOnlineWorkingExpertModel(expert) == null)
		{
			// The activity's root content view anchors the dialog.
			showMessage_expertIsOffDay(activity.findViewById(android.R.id.content), expert);
			return;
		}
		final CallInOffTimeDialog dialog = new CallInOffTimeDialog(activity, expert);
		dialog.show();
	}


	/**
	 * The view must be non-null here, because its context builds the message before the null check
	 * in showMessage_expertIsOff.
	 */
	public void showMessage_expertIsImmediatelyOff(View aView, UserModel expert)
	{
		String messageText = getImmediatelyOffMessageText(aView.getContext(), expert);
		showMessage_expertIsOff(aView, expert, messageText);
	}


	/**
	 * Offers only a calendar button, which closes the dialog and then opens the calendar for this
	 * expert.
	 */
	private void showMessage_expertIsOff(final View aView, final UserModel expert, String messageText)
	{
		if (aView != null)
		{
			Language mLanguage = Language.getInstance(aView.getContext());
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(aView.getContext());
			alertDialog.setTitle(mLanguage.getText("call"));
			alertDialog.setMessage(messageText);
			alertDialog.setPositiveButton(mLanguage.getText("calendar"), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
					CalendarActivity.startActivity(aView.getContext(), expert);
				}
			});
			alertDialog.show();
		}
	}


	/**
	 * Same as the immediately-off dialog but with a fixed off-day message and an extra cancel
	 * button.
	 */
	public void showMessage_expertIsOffDay(final View aView, final UserModel expert)
	{
		if (aView != null)
		{
			Language mLanguage = Language.getInstance(aView.getContext());
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(aView.getContext());
			alertDialog.setTitle(mLanguage.getText("call"));
			alertDialog.setMessage(mLanguage.getText("expert_is_off_day"));
			alertDialog.setNegativeButton(mLanguage.getText("cancel"), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});
			alertDialog.setPositiveButton(mLanguage.getText("calendar"), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
					CalendarActivity.startActivity(aView.getContext(), expert);
				}
			});
			alertDialog.show();
		}
	}


	public void showMessage_callRequestAlreadySent(View aView)
	{
		if (aView != null)
		{
			Language mLanguage = Language.getInstance(aView.getContext());
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(aView.getContext());
			alertDialog.setTitle(mLanguage.getText("call"));
			alertDialog.setMessage(mLanguage.getText("call_request_already_sent"));
			alertDialog.setPositiveButton(mLanguage.getText("ok"), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});
			alertDialog.show();
		}
	}


	/**
	 * The price is placed in the translated format string as given.
	 */
	public void showMessage_addCreditToYourAccount(View aView, int price)
	{
		if (aView != null)
		{
			Language mLanguage = Language.getInstance(aView.getContext());
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(aView.getContext());
			alertDialog.setTitle(mLanguage.getText("adding_charging"));
			alertDialog.setMessage(String.format(mLanguage.getText("format_added_to_your_account"), price));
			alertDialog.setPositiveButton(mLanguage.getText("ok"), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});
			alertDialog.show();
		}
	}


	/**
	 * Returns the builder after it has already been shown, or null when the view is null.
	 */
	public AlertDialog.Builder showMessage_forMoreThanThreeTimes(View aView)
	{
		AlertDialog.Builder alertDialog = null;
		if (aView != null)
		{
			Language mLanguage = Language.getInstance(aView.getContext());
			alertDialog = new AlertDialog.Builder(aView.getContext());
			alertDialog.setTitle(mLanguage.getText("validation_code"));
			alertDialog.setMessage(mLanguage.getText("more_than_3_time_code_validation"));
			alertDialog.setPositiveButton(mLanguage.getText("ok"), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});
			alertDialog.show();
		}
		return alertDialog;
	}


	public void showMessage_startWorkingTimeOfExpert(View aView)
	{
		if (aView != null)
		{
			Language mLanguage = Language.getInstance(aView.getContext());
			Snackbar snack = Snackbar.make(aView, mLanguage.getText("start_working_time_of_expert"), Snackbar.LENGTH_LONG);
			snack.show();
		}
	}


	public void showMessage_finishWorkingTimeOfExpert(View aView)
	{
		if (aView != null)
		{
			Language mLanguage = Language.getInstance(aView.getContext());
			Snackbar snack = Snackbar.make(aView, mLanguage.getText("finish_working_time_of_expert"), Snackbar.LENGTH_LONG);
			snack.show();
		}
	}

	//---------------main CategoryList---------------------

	public void startMainCategoryActivity(Context context)
	{
		startMainCategoryActivity(context, false);
	}


	/**
	 * The flag is passed as an extra named EXTRA_IS_OPEN_DRAWER for the category list screen to
	 * read.
	 */
	public void startMainCategoryActivity(Context context, boolean isOpenDrawerMenu)
	{
		Intent myIntent = new Intent(context, CategoryListActivity.class);
		myIntent.putExtra("EXTRA_IS_OPEN_DRAWER", isOpenDrawerMenu);
		context.startActivity(myIntent);
	}


	/**
	 * Any gender value other than the female case, including an unknown one, gets the male avatar.
	 */
	public int getDefaultUserPhotoResId(Context context)
	{
		int res;
		int genderType = Social.getInstance(context).getGender();
		switch (genderType)
		{
			// female
			case 2:
				res = R.drawable.ic_def_avatar_female;
				break;

			default:
				res = R.drawable.ic_def_avatar_male;
				break;
		}

		return res;
	}


	/**
	 * Chooses the price text from the per-minute price and the fixed per-call price. Both zero
	 * gives the free text, and only one being non-zero uses its own short format; for example a
	 * per-call price of 500 with a per-minute price of 0 gives the fixed format filled with 500.
	 */
	public String getFormattedExpertPrice(Language mLanguage, UserModel expert)
	{
		String txtPrice;
		if (expert.getPrice() == 0 && expert.getPricePerCall() == 0)
		{
			txtPrice = mLanguage.getText("without_cost");
		}
		else if (expert.getPricePerCall() == 0 && expert.getPrice() != 0)
		{
			txtPrice = String.format(mLanguage.getText("format_price_per_min_short"), expert.getPrice());
		}
		else if (expert.getPricePerCall() != 0 && expert.getPrice() != 0)
		{
			txtPrice = String.format(mLanguage.getText("format_price_fixed_and_per_min_short"), expert.getPricePerCall(), expert.getPrice());
		}
		else if (expert.getPricePerCall() != 0 && expert.getPrice() == 0)
		{
			txtPrice = String.format(mLanguage.getText("format_price_fixed_short"), expert.getPricePerCall());
		}
		else
		{
			txtPrice = "";
		}

		return txtPrice;
	}


	/**
	 * Zero gives the no-calls text; any other count, negative included, is printed as a plain
	 * number, so 12 becomes "12".
	 */
	public String getFormattedTextOfCallCount(Language mLanguage, int countCalls)
	{
		String txtCallCount;
		if (countCalls == 0)
		{
			txtCallCount = mLanguage.getText("without_call");
		}
		else
		{
			txtCallCount = String.format("%d", countCalls);
		}
		return txtCallCount;
	}


	/**
	 * Lazily creates the single instance on first use.
	 */
	public static ViewManager getInstance()
	{
		if (instance == null)
		{
			instance = new ViewManager();
		}
		return instance;
	}


	/**
	 * Linear interpolation: x is a fraction from b1 to b2. For example getRatio(0.25f, 10, 30)
	 * gives 20 × 0.25 + 10 = 15; values of x outside 0 to 1 extrapolate.
	 */
	public static float getRatio(float x, float b1, float b2)
	{
		return (b2 - b1) * x + b1;
	}


	/**
	 * Maps x from the range a1..a2 to b1..b2. For example x = 5 in 0..10 gives 0.5, so in 100..200
	 * it returns 150. a1 must differ from a2, or the float division yields infinity or NaN.
	 */
	public static float getRatio(float x, float a1, float a2, float b1, float b2)
	{
		float percentX = (x - a1) / (a2 - a1);
		return (b2 - b1) * percentX + b1;
	}


	/**
	 * Maps each known expert state to its colour resource; any other state returns black.
	 */
	public int getExpertStateColor(Context context, final int expertState)
	{
		int color = Color.BLACK;
		switch (expertState)
		{
			case ExpertWorkingTimeModel.EXPERT_STATE_ONLINE:
				color = context.getResources().getColor(R.color.onlineState);
				break;
			case ExpertWorkingTimeModel.EXPERT_STATE_OFFLINE:
				color = context.getResources().getColor(R.color.offlineState);
				break;
			case ExpertWorkingTimeModel.EXPERT_STATE_BUSY:
				color = context.getResources().getColor(R.color.busyState);
				break;
			case ExpertWorkingTimeModel.EXPERT_STATE_OFF_DAY:
				color = context.getResources().getColor(R.color.offDayState);
				break;
		}

		return color;
	}


	/**
	 * Builds a relative date label from the controller's distance unit and value.
	 */
	public String getDistanceDateOfText(Date date, Language mLanguage)
	{
		ExpertWorkingTimeController expertWorkingTimeController = new ExpertWorkingTimeController();
		ExpertWorkingTimeController.MyDateDistance dateDistance = expertWorkingTimeController.getDateDistanceOf(date);
		String distanceDate = Helper.getStringDate(date);
		// Expects the date string to contain " - " with the time after it; without that separator
		// this index throws.
		String time = distanceDate.split(" - ")[1];
		if (dateDistance.getUnit() == ExpertWorkingTimeController.MyDateDistance.UNIT_SECOND)
		{
			// Seconds, minutes and hours use their "ago" formats with the distance value.
			distanceDate = String.format(mLanguage.getText("format_%d_sec_ago"), dateDistance.getValue());
		}
		else if (dateDistance.getUnit() == ExpertWorkingTimeController.MyDateDistance.UNIT_MIN)
		{
			distanceDate = String.format(mLanguage.getText("format_%d_min_ago"), dateDistance.getValue());
		}
		else if (dateDistance.getUnit() == ExpertWorkingTimeController.MyDateDistance.UNIT_HOUR)
		{
			distanceDate = String.format(mLanguage.getText("format_%d_hour_ago"), dateDistance.getValue());
		}
		else if (dateDistance.getUnit() == ExpertWorkingTimeController.MyDateDistance.UNIT_TODAY_AT)
		{
			distanceDate = String.format(mLanguage.getText("format_%d_hour_ago"), dateDistance.getValue());
		}
		else if (dateDistance.getUnit() == ExpertWorkingTimeController.MyDateDistance.UNIT_YESTERDAY_OR_TOMORROW)
		{
			// The day-based cases keep the time of day after the label.
			distanceDate = mLanguage.getText("yesterday") + " - " + time;
		}
		else if (dateDistance.getUnit() == ExpertWorkingTimeController.MyDateDistance.UNIT_DAY)
		{
			distanceDate = String.format(mLanguage.getText("format_%d_day_ago"), dateDistance.getValue()) + " - " + time;

		}

		// Units not matched above return the full date string unchanged.
		return distanceDate;
	}
}
