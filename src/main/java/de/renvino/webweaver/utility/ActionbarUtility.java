/*
 * Carries out actions for menu items and sets menu labels in the current language. startIntentById
 * maps a menu id to one action. It may start an app screen, open a URL in a browser, request an
 * autologin URL for a server page, send a logout request, switch the language or share debug data.
 * It also stores the given context in a field, which showNoNetworkAlert and toggleLanguage then
 * use, so those two need a prior startIntentById call on the same instance. The static methods
 * only set titles, badges and visibility on CustomMenuItem views, reading text from Translator.
 */
package de.renvino.webweaver.utility;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.CourseletInfoActivity;
import de.renvino.webweaver.CourseletListActivity;
import de.renvino.webweaver.CourseletSettingsActivity;
import de.renvino.webweaver.CourseletStatusActivity;
import de.renvino.webweaver.DataStorageActivity;
import de.renvino.webweaver.EmailActivity;
import de.renvino.webweaver.ForumActivity;
import de.renvino.webweaver.HelpActivity;
import de.renvino.webweaver.InformationActivity;
import de.renvino.webweaver.MessagesActivity;
import de.renvino.webweaver.MessengerActivity;
import de.renvino.webweaver.NewsActivity;
import de.renvino.webweaver.NotesActivity;
import de.renvino.webweaver.PhrasebookActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.SettingsActivity;
import de.renvino.webweaver.SoundTableActivity;
import de.renvino.webweaver.StartAppActivity;
import de.renvino.webweaver.TutorActivity;
import de.renvino.webweaver.VocabularyActivity;
import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.view.CustomMenuItem;

/**
 * Helper class for actionbar menu
 */
public class ActionbarUtility {

	/**
	 * Set on each startIntentById call; the instance helpers read it instead of taking a context
	 * argument.
	 */
	private Context context;

	/**
	 * Find activity according to id
	 * @param id
	 */

	public boolean startIntentById(int id, Context ctx) {
		// Stored first so showNoNetworkAlert and toggleLanguage, called from the cases below, have
		// a context.
		context = ctx;

		Intent intent = null;

		// Cases that break with intent set fall through to the shared launch at the end. Cases
		// that return start their screen themselves, and most of those also add the
		// calledFromLoginScreen extra, which the shared launch never adds. The result is true when
		// something was started or sent here. It is false for the autologin pages, language
		// toggle, confirmation, debug share, a logout without a session and any unknown id.
		switch (id) {
			case R.id.action_help:
				intent = new Intent(context, HelpActivity.class);

				break;

			case R.id.action_tutor:
			// Both ids open the same screen.
			case R.id.action_group:
				intent = new Intent(context, TutorActivity.class);

				break;

			case R.id.action_mail:
				intent = new Intent(context, EmailActivity.class);

				break;

			case R.id.action_vocab:
				intent = new Intent(context, VocabularyActivity.class);

				break;

			case R.id.action_notes:
				intent = new Intent(context, NotesActivity.class);

				// NEW_TASK allows starting from a non-activity context. CLEAR_TOP reuses an
				// existing instance of the screen and finishes the activities above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				intent.putExtra("de.renvino.webweaver.calledFromLoginScreen", true);

				context.startActivity(intent);

				return true;

			case R.id.action_messages:
				intent = new Intent(context, MessagesActivity.class);

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				intent.putExtra("de.renvino.webweaver.calledFromLoginScreen", true);

				context.startActivity(intent);

				return true;

			case R.id.action_forum:
				intent = new Intent(context, ForumActivity.class);

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				intent.putExtra("de.renvino.webweaver.calledFromLoginScreen", true);

				context.startActivity(intent);

				return true;

			case R.id.action_datastorage:
				intent = new Intent(context, DataStorageActivity.class);

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				intent.putExtra("de.renvino.webweaver.calledFromLoginScreen", true);

				context.startActivity(intent);

				return true;

			case R.id.action_news:
				// The static flag decides between an external browser and the in-app screen.
				// Either way the case returns true, even when no browser exists and only a toast
				// is shown.
				if (StartAppActivity.OPEN_INFO_EXTERNALLY) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.news_url)));

					try {
						context.startActivity(browserIntent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(context, context.getString(R.string.info_no_activity), Toast.LENGTH_LONG).show();
					}
				} else {
					intent = new Intent(context, NewsActivity.class);

					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					intent.putExtra("de.renvino.webweaver.calledFromLoginScreen", true);

					context.startActivity(intent);
				}

				return true;

			case R.id.action_information:
				// Same launch flags as the cases above, but without the calledFromLoginScreen
				// extra.
				intent = new Intent(context, InformationActivity.class);

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				context.startActivity(intent);

				return true;

			case R.id.action_tasks:
				// Network is checked before the autologin request; offline, a dialog is shown
				// instead. Both branches return false.
				if (NetworkUtility.checkNetwork(context)) {
					UserRequest.getUrlForAutologinRequest("/wws/105500.php", false).start(context);
				} else {
					showNoNetworkAlert();
				}

				return false;

			case R.id.action_materials:
				if (NetworkUtility.checkNetwork(context)) {
					UserRequest.getUrlForAutologinRequest("/wws/materials.php", false).start(context);
				} else {
					showNoNetworkAlert();
				}

				return false;

			case R.id.action_wall:
				if (NetworkUtility.checkNetwork(context)) {
					UserRequest.getUrlForAutologinRequest("55.php", false).start(context);
				} else {
					showNoNetworkAlert();
				}

				return false;

			case R.id.action_telc:
				if (NetworkUtility.checkNetwork(context)) {
					UserRequest.getUrlForAutologinRequest("telc.php", false).start(context);
				} else {
					showNoNetworkAlert();
				}

				return false;

			case R.id.action_browser:
				if (NetworkUtility.checkNetwork(context)) {
					UserRequest.getUrlForAutologinRequest("", false).start(context);
				} else {
					showNoNetworkAlert();
				}

				return false;

			case R.id.action_logout:
				// Logout is sent only when a session id is stored; an empty id breaks out with
				// intent null and returns false.
				if (!LoginStore.getInstance(context).getSessionId().equals("")) {
					UserRequest.logoutRequest().start(context);

					return true;
				}

				break;

			case R.id.action_datenschutz:
				// Unlike the news link, this link is checked for network first; the case returns
				// true even when offline.
				if (NetworkUtility.checkNetwork(context)) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.url_dataprotect_info)));

					try {
						context.startActivity(browserIntent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(context, context.getString(R.string.info_no_activity), Toast.LENGTH_LONG).show();
					}
				} else {
					showNoNetworkAlert();
				}

				return true;

			case R.id.action_info_courselets:
				intent = new Intent(context, CourseletInfoActivity.class);

				break;

			case R.id.action_lektionen:
				intent = new Intent(context, CourseletListActivity.class);

				break;

			case R.id.action_sound_table:
				intent = new Intent(context, SoundTableActivity.class);

				break;

			case R.id.action_phrase: {
				intent = new Intent(context, PhrasebookActivity.class);

				break;
			}

			case R.id.action_deutsch: {
				// Breaks with intent still null, so the method returns false after switching.
				toggleLanguage();

				break;
			}

			case R.id.action_confirmation: {
				if (NetworkUtility.checkNetwork(context)) {
					// The second argument is true here, while every other autologin call passes
					// false. The case ends in break, so it returns false.
					UserRequest.getUrlForAutologinRequest("bestaetigung-app.php", true).start(context);
				} else {
					showNoNetworkAlert();
				}

				break;
			}

			case R.id.action_lernweg: {
				intent = new Intent(context, CourseletStatusActivity.class);

				break;
			}

			case R.id.action_settings: {
				intent = new Intent(context, SettingsActivity.class);

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				intent.putExtra("de.renvino.webweaver.calledFromLoginScreen", true);

				context.startActivity(intent);

				return true;
			}

			case R.id.action_messenger: {
				intent = new Intent(context, MessengerActivity.class);

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				intent.putExtra("de.renvino.webweaver.calledFromLoginScreen", true);

				context.startActivity(intent);

				return true;
			}

			case R.id.action_settings_courselets: {
				intent = new Intent(context, CourseletSettingsActivity.class);

				break;
			}

			case R.id.action_debug_send_data: {
				DebugHelper.getInstance().shareData(context);

				break;
			}
		}

		// Shared launch for the cases that only built an intent.
		if (intent != null) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			context.startActivity(intent);

			return true;
		}

		return false;
	}

	/**
	 * Popup after error msg
	 */
	public void showNoNetworkAlert() {
		// Built from the context stored by the last startIntentById call. The OK button has a null
		// listener, so tapping it only dismisses the dialog.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
				.setMessage(Translator.getOptionalTranslation("network_error", context.getString(R.string.NETWORK_Error)))
				.setPositiveButton(Translator.getOptionalTranslation("alert_ok", context.getString(R.string.alert_ok)), null);

		alertDialogBuilder.create().show();
	}

	/**
	 * Toggles between German and the selected language
	 */
	public void toggleLanguage() {
		SavedData savedData = new SavedData(WebWeaverApplication.getContext());

		String lang = Translator.getCurrentLanguage();

		// Flips between "de" and Translator.selectedLanguage and stores which one is now active.
		// For example, with selectedLanguage "tr": "de" becomes "tr" and is saved as false, and a
		// second call sets "de" and saves true.
		if (lang.equals("de")) // German active, switch to selected language
		{
			lang = Translator.selectedLanguage;

			savedData.setSelectedDeutsch(false);
		} else // other language active, switch to German
		{
			lang = "de";

			savedData.setSelectedDeutsch(true);
		}

		Translator.setCurrentLanguage(lang);

		// Menus and screens listening for "language-changed" in this process learn of the switch
		// this way.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("language-changed"));
	}

	/**
	 * Adjust the menu button labels
	 * according to chosen language
	 *
	 * @param menuLayout contextmenu layout view
	 */

	public static void setMenu(View menuLayout) {
		// A missing menu view is ignored.
		if (menuLayout == null) {
			return;
		}

		setCourseletMenu(menuLayout);
	}

	/**
	 * Adjust the context menu labels
	 * according to chosen language
	 *
	 * @param v contextmenu layout view
	 */

	public static void setContextMenu(View v) {
		// Each item is optional in this layout, so every lookup is null-checked.
		CustomMenuItem soundTableButton = v.findViewById(R.id.action_sound_table);

		if (soundTableButton != null) {
			soundTableButton.setTitle(Translator.getTranslation("MENU_SOUND_TABLE"));
		}

		CustomMenuItem contextHelpButton = v.findViewById(R.id.action_context_help);

		if(contextHelpButton != null) {
			contextHelpButton.setTitle(Translator.getTranslation("MENU_CONTEXTHELP"));
		}

		CustomMenuItem bookmarkButton = v.findViewById(R.id.action_bookmark);

		if (bookmarkButton != null) {
			bookmarkButton.setTitle(Translator.getTranslation("action_bookmark"));
		}
	}

	/**
	 * Adjust the courselet menu labels
	 * according to chosen language
	 *
	 * @param v menu view
	 */

	public static void setCourseletMenu(View v) {
		CustomMenuItem deutschButton = v.findViewById(R.id.action_deutsch);

		if (deutschButton != null) {
			// While German is active, the button offers the other language, passing
			// selectedLanguage into the text. Otherwise it offers German.
			if (Translator.getCurrentLanguage().equals("de")) { // German is selected
				deutschButton.setTitle(Translator.getTranslation("MENU_OTHER_LANG", Translator.selectedLanguage));
			} else { // other language
				deutschButton.setTitle(Translator.getTranslation("MENU_DEUTSCH"));
			}

			// Hidden when the selected language is German itself, since the toggle would then
			// change nothing.
			deutschButton.setVisibility(Translator.selectedLanguage.equals("de") ? View.GONE : View.VISIBLE); // hidden if German is the selected language
		}

		CustomMenuItem soundTableButton = v.findViewById(R.id.action_sound_table);

		if (soundTableButton != null) {
			soundTableButton.setTitle(Translator.getTranslation("MENU_SOUND_TABLE"));
		}

		CustomMenuItem contextHelpButton = v.findViewById(R.id.action_context_help);

		if (contextHelpButton != null) {
			contextHelpButton.setTitle(Translator.getTranslation("MENU_CONTEXTHELP"));
		}

		CustomMenuItem lessonButton = v.findViewById(R.id.action_lektionen);

		// Without the lesson item the method stops here. Every lookup after this has no null
		// check, so any layout holding action_lektionen must also hold all the items below.
		if (lessonButton == null) {
			return;
		}

		lessonButton.setTitle(Translator.getTranslation("MENU_LEKTIONEN"));

		CustomMenuItem taskButton = v.findViewById(R.id.action_lernweg);

		taskButton.setTitle(Translator.getTranslation("MENU_EXERCISE"));

		CustomMenuItem tutorButton = v.findViewById(R.id.action_tutor);

		CustomMenuItem groupButton = v.findViewById(R.id.action_group);

		groupButton.setTitle(Translator.getTranslation("MENU_COURSE"));

		// Only the group item stays visible; startIntentById opens the same screen for both ids.
		tutorButton.setVisibility(View.GONE);

		CustomMenuItem mailButton = v.findViewById(R.id.action_mail);

		mailButton.setTitle(Translator.getTranslation("MENU_MAIL"));

		// Shows the stored unread count, 0 when none is stored.
		mailButton.setBadge(KeyValueStorage.getIntSetting(WebWeaverApplication.getContext(), "KEY_UNREAD_EMAILS", 0));

		CustomMenuItem vocabButton = v.findViewById(R.id.action_vocab);

		vocabButton.setTitle(Translator.getTranslation("MENU_VOCAB"));

		CustomMenuItem phraseButton = v.findViewById(R.id.action_phrase);

		phraseButton.setTitle(Translator.getTranslation("MENU_PHRASE"));

		CustomMenuItem browser = v.findViewById(R.id.action_browser);

		browser.setTitle(Translator.getTranslation("TITLE_BROWSER"));

		// Hidden in this menu even though its title was set above.
		v.findViewById(R.id.action_sound_table).setVisibility(View.GONE);

		// Only made visible here; when debugging is off, the item keeps whatever visibility the
		// layout gives it.
		if (DebugHelper.isActive) {
			v.findViewById(R.id.action_debug_send_data).setVisibility(View.VISIBLE);
		}

		CustomMenuItem settings = v.findViewById(R.id.action_settings_courselets);

		settings.setTitle(Translator.getTranslation("MENU_SETTINGS"));

		CustomMenuItem help = v.findViewById(R.id.action_help);

		help.setTitle(Translator.getTranslation("MENU_HELP"));

		CustomMenuItem confirmation = v.findViewById(R.id.action_confirmation);

		confirmation.setTitle(Translator.getTranslation("MENU_CONFIRMATION_REQUEST"));

		CustomMenuItem logout = v.findViewById(R.id.action_logout);

		logout.setTitle(Translator.getTranslation("MENU_LOGOUT"));

		CustomMenuItem datenschutz = v.findViewById(R.id.action_datenschutz);

		datenschutz.setTitle(Translator.getOptionalTranslation("TITLE_DATAPROTECT", WebWeaverApplication.getContext().getString(R.string.TITLE_DATAPROTECT)));

		CustomMenuItem info = v.findViewById(R.id.action_info_courselets);

		info.setTitle(Translator.getTranslation("MENU_INFO"));
	}
}
