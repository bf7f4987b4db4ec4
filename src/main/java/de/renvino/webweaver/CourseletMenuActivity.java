/*
 * Main menu screen for a logged-in user. It builds a grid of translated buttons with badge counts,
 * sends taps on them to other screens, and offers a one-time download of the first course section.
 * onCreate starts the structure loader and a sync. It then either shows a spinner until the
 * "structure-loaded" local broadcast arrives, or asks at once; both paths end in askForDownload.
 * The download path hands every courselet of the first section, plus help, info and badge
 * courselets, to CourseletLoader.
 */
package de.renvino.webweaver;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.adapter.MenuButtonContent;
import de.renvino.webweaver.api.requests.EmailRequest;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.CourseletLoader;
import de.renvino.webweaver.courselets.CourseletSection;
import de.renvino.webweaver.courselets.CourseletUnit;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.courselets.json.Badge;
import de.renvino.webweaver.courselets.json.CourseletJsonReader;
import de.renvino.webweaver.utility.ActionbarUtility;
import de.renvino.webweaver.utility.CourseletUtils;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;

import java.util.ArrayList;
import java.util.List;

public class CourseletMenuActivity extends FunctionOverviewActivity
{
	/**
	 * Replaced on each updateTranslations call, so the last-courselet id is read fresh every time
	 * the labels are rebuilt.
	 */
	SavedData savedData;
	TextView continueButton;

	/**
	 * Registered in onCreate and unregistered in onDestroy; when structure loading finishes it
	 * removes the spinner shown meanwhile and moves on to the download prompt.
	 */
	BroadcastReceiver mStructureLoadedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			hideSpinner();
			askForDownload();
		}
	};

	@Override
	public void setButtons()
	{
		// A fresh list is made on each call; with no current login the app restarts, the list
		// stays empty and no definitions are loaded.
		buttonList = new ArrayList<>();
		if (LoginStore.getInstance(this).getCurrentLogin() == null) {
			restartApp();
			return;
		}

		CourseletJsonReader.getInstance().loadDefinition();
		StructureLoader.getInstance().loadDefinition();
	}

	@Override
	public void updateTranslations()
	{
		super.updateTranslations();
		savedData = new SavedData(this);
		// An empty last-courselet id means the user has not opened any courselet yet, so the
		// button reads "start" instead of "continue".
		if ("".equals(savedData.getLastCourseletId())) {
			continueButton.setText(Translator.getTranslation("activity_courseletsection_start"));
		} else {
			continueButton.setText(Translator.getTranslation("activity_courseletsection_continue"));
		}

		// Cleared first so that repeated calls, such as after a language change, rebuild the
		// buttons instead of appending duplicates.
		buttonList.clear();
		buttonList.add(new MenuButtonContent(Translator.getTranslation("MENU_LEKTIONEN"), R.drawable.mm_lektionen, "lektionen"));
		MenuButtonContent lernweg = new MenuButtonContent(Translator.getTranslation("MENU_EXERCISE"), R.drawable.mm_lernweg, "exercise");
		// The badge is the sum of both counts, e.g. 2 unread corrected plus 1 assigned shows "3";
		// a total of 0 leaves the button without a badge.
		int assignmentCount = CourseletUtils.unreadCorrectedCount() + CourseletUtils.assignedCount();
		if (assignmentCount > 0) {
			lernweg.setBadgeText(String.valueOf(assignmentCount));
		}
		buttonList.add(lernweg);

		MenuButtonContent mail = new MenuButtonContent(Translator.getTranslation("MENU_MAIL"), R.drawable.mm_nachrichten, "mail");
		// Defaults to 0 when nothing is stored, so no mail badge appears until a count has been
		// saved.
		int unreadEmails = KeyValueStorage.getIntSetting(this, "KEY_UNREAD_EMAILS", 0);
		if (unreadEmails > 0) {
			mail.setBadgeText(String.valueOf(unreadEmails));
		}
		buttonList.add(mail);
		buttonList.add(new MenuButtonContent(Translator.getTranslation("MENU_VOCAB"), R.drawable.mm_vokabeltrainer, "vocab"));
		buttonList.add(new MenuButtonContent(Translator.getTranslation("MENU_PHRASE"), R.drawable.mm_phrasenbuch, "phrase"));

		// The third argument is the tag string that onClick switches on to pick the target screen.
		buttonList.add(new MenuButtonContent(Translator.getTranslation("TITLE_BROWSER"), R.drawable.mm_browser, "browser"));
		buttonList.add(new MenuButtonContent(Translator.getTranslation("MENU_HELP"), R.drawable.mm_hilfe, "help"));

		menuImageAdapter.setButtonList(buttonList);
		menuImageAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		updateAppCompat();
		// Loading is started here so that isLoadingUpdate below reports whether to wait for the
		// broadcast.
		StructureLoader.getInstance().start();
		CourseletLoader.getInstance(this).syncIfNeeded();

		// Must be looked up before updateTranslations, which sets this view's text.
		continueButton = findViewById(R.id.textContinue);
		continueButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				continueLearning();
			}
		});
		updateTranslations();

		// Registered before the loading check, so a load that finishes after the check still
		// reaches the receiver; if both paths fire, the preference flag in askForDownload keeps
		// the prompt to one.
		LocalBroadcastManager.getInstance(this).registerReceiver(mStructureLoadedReceiver, new IntentFilter("structure-loaded"));
		if (StructureLoader.getInstance().isLoadingUpdate()) {
			Log.i("StructureLoader", "isLoading");
			showSpinner();
		} else {
			Log.i("StructureLoader", "is not loading");
			askForDownload();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		EmailRequest.getStateRequest().start(this);
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mStructureLoadedReceiver);
		super.onDestroy();
	}

	public void askForDownload()
	{
		Log.i("MenuActivity", "askForDownload");
		// The flag is stored before the dialog is shown, so the question appears at most once per
		// install even if the user cancels or the method runs twice.
		SharedPreferences prefs = getSharedPreferences("WebWeaver_Data", MODE_PRIVATE);
		if (prefs.getBoolean("hasAskedForDownloadFirstSection", false)) {
			return;
		}
		prefs.edit().putBoolean("hasAskedForDownloadFirstSection", true).apply();

		new AlertDialog.Builder(this).setMessage(Translator.getTranslation("download_first_section_on_first_start"))
			.setPositiveButton(Translator.getTranslation("alert_ok"), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					downloadFirstSection();
				}
			}).setNegativeButton(Translator.getTranslation("alert_cancel"), null).create().show();
	}

	public void downloadFirstSection()
	{
		// Without any loaded sections there is nothing to queue, so only a toast is shown.
		final List<CourseletSection> sectionArray = StructureLoader.getInstance().getSections();
		if (sectionArray == null || sectionArray.size() == 0) {
			Toast.makeText(this, Translator.getTranslation("download_not_possible"), Toast.LENGTH_LONG).show();
			return;
		}

		// Off wifi the user must confirm first; OK downloads the same first section as the wifi
		// path.
		if (!checkWifiOnAndConnected()) {
			AlertDialog dialog =
				new AlertDialog.Builder(CourseletMenuActivity.this).setMessage(Translator.getTranslation("download_section_without_wifi"))
					.setPositiveButton(Translator.getTranslation("alert_ok"), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							performDownloadFirstSection(sectionArray.get(0));
						}
					}).setNegativeButton(Translator.getTranslation("alert_cancel"), null).create();
			dialog.show();
			return;
		}

		performDownloadFirstSection(sectionArray.get(0));
	}

	public void performDownloadFirstSection(CourseletSection section)
	{
		// Each courselet is looked up by id in the structure loader, so the queued objects are the
		// loader's own instances, not the unit's entries.
		section.setLoading(true);
		StructureLoader structureLoader = StructureLoader.getInstance();
		for (int i = 0; section.getUnits() != null && i < section.getUnits().size(); i++) {
			CourseletUnit unit = section.getUnits().get(i);
			for (int j = 0; unit.getCourselets() != null && j < unit.getCourselets().size(); j++) {
				Courselet c = structureLoader.getCourselet(unit.getCourselets().get(j).getId());
				CourseletLoader.getInstance(this).addCourselet(c);
			}
		}
		if (StructureLoader.getInstance().getHelp() != null) {
			for (int i = 0; i < StructureLoader.getInstance().getHelp().size(); i++) {
				CourseletLoader.getInstance(this).addCourselet(StructureLoader.getInstance().getHelp().get(i));
			}
		}
		if (StructureLoader.getInstance().getInfo() != null) {
			for (int i = 0; i < StructureLoader.getInstance().getInfo().size(); i++) {
				CourseletLoader.getInstance(this).addCourselet(StructureLoader.getInstance().getInfo().get(i));
			}
		}
		// Courselets attached to badges are queued as well, after the section, help and info
		// courselets.
		for (int i = 0; i < StructureLoader.getInstance().getBadges().size(); i++) {
			Badge badge = StructureLoader.getInstance().getBadges().get(i);
			for (int j = 0; j < badge.getCourselets().size(); j++) {
				CourseletLoader.getInstance(this).addCourselet(badge.getCourselets().get(j));
			}
		}
	}

	public void continueLearning()
	{
		// Continue always goes through WaitingActivity instead of opening a courselet directly.
		Intent intent = new Intent(this, WaitingActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_courselets, menu);
		MenuItem itemNote = menu.findItem(R.id.action_bookmark);
		itemNote.setTitle(Translator.getTranslation("action_bookmark"));

		fillMenuContent(menu);
		ActionbarUtility.setMenu(popupMenu);

		tintMainMenu(menu, false);

		return true;
	}

	@Override
	public void onClick(View v)
	{
		// The tag set on the menu button decides the target; "browser" only starts an autologin
		// URL request and leaves clazz null, and an unknown tag does nothing.
		String tag = (String) v.getTag();
		Class clazz = null;
		switch (tag) {
			case "lektionen":
				clazz = CourseletListActivity.class;
				break;
			case "exercise":
				clazz = CourseletStatusActivity.class;
				break;
			case "mail":
				clazz = EmailActivity.class;
				break;
			case "vocab":
				clazz = VocabularyActivity.class;
				break;
			case "lauttabelle":
				clazz = SoundTableActivity.class;
				break;
			case "phrase":
				clazz = PhrasebookActivity.class;
				break;
			case "tutor":
				clazz = TutorActivity.class;
				break;
			case "browser":
				UserRequest.getUrlForAutologinRequest("", false).start(this);
				break;
			case "help":
				clazz = HelpActivity.class;
				break;
			case "settings":
				clazz = CourseletSettingsActivity.class;
				break;
		}

		if (clazz != null) {
			Intent intent = new Intent(this, clazz);
			// NEW_TASK together with CLEAR_TOP brings an existing instance of the target to the
			// front and closes activities above it, instead of stacking a second copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
}
