/*
 * Settings screen: picks the app language from a spinner, toggles "personal device" and
 * text-to-speech, and shows the account login and display name. It also opens change-password or
 * change-registration fragments or the delete-account screen. A language choice is applied at once
 * through Translator and updateTranslations, and a "language-changed" local broadcast goes out
 * when the screen is destroyed. API results for password and profile actions arrive through the
 * extended intent filter and are routed in onApiSuccess and onApiFailed. Back closes an open
 * fragment first, otherwise it returns to the menu.
 */
package de.renvino.webweaver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.api.model.Language;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.fragments.FragmentChangePassword;
import de.renvino.webweaver.fragments.FragmentChangeRegistration;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.NetworkUtility;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;
import de.renvino.webweaver.utility.Utility;

import java.util.List;

public class CourseletSettingsActivity extends CourseletMasterActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
	TextView languageLabel;
	ArrayAdapter<Language> languageAdapter;
	Spinner spinnerLanguage;
	Switch mSwitchOwnDevice;
	List<Language> languages;
	SavedData savedData;
	/**
	 * Lets the spinner listener tell a user's choice from the code's own selection. It is set
	 * false just before the saved language is selected, so that callback is skipped, and set back
	 * to true after every callback. Example: saved locale found at index 2 gives flag false, then
	 * setSelection(2), then one skipped callback, then flag true.
	 */
	boolean userInteraction = true;

	/**
	 * Kept so a fetched profile can be passed to the open fragment; null until changeRegistration
	 * runs.
	 */
	FragmentChangeRegistration fragmentChangeRegistration;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_courselet);
		updateBackActivity();

		savedData = new SavedData(this);
		// The adapter and the listener both index this list by spinner position, so they must
		// share the same list.
		languages = Translator.getAppLanguages();
		languageLabel = findViewById(R.id.textLanguageLabel);
		spinnerLanguage = findViewById(R.id.spinnerLanguage);

		languageAdapter = new ArrayAdapter<>(this, R.layout.spinner_selected_item, languages);
		languageAdapter.setDropDownViewResource(R.layout.spinner_item);
		spinnerLanguage.setAdapter(languageAdapter);

		String selectedLang = savedData.getSelectedLanguage();
		for(int i=0; i < languages.size(); i++) {
			if(languages.get(i).getLocale().equals(selectedLang)) {
				userInteraction = false;
				spinnerLanguage.setSelection(i);
				break;
			}
		}
		spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				if (userInteraction) {
					// The locale is stored, set as the translator's current language, then every
					// label on this screen is re-translated.
					savedData.setSelectedLanguage(languages.get(position).getLocale());
					Translator.selectedLanguage = languages.get(position).getLocale();
					Translator.setCurrentLanguage(Translator.selectedLanguage);
					updateTranslations();
				}
				userInteraction = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		mSwitchOwnDevice = findViewById(R.id.checkboxPersonalDevice);
		// The saved state is applied before the listener is attached, so setting the initial value
		// does not run onCheckedChanged.
		mSwitchOwnDevice.setChecked(savedData.getBoolean("ownDevice"));
		mSwitchOwnDevice.setOnCheckedChangeListener(this);

		Switch switchTextToSpeech = findViewById(R.id.checkboxTextToSpeech);
		// Text-to-speech state lives in a static application field; this screen only reads and
		// sets it and does not store it.
		switchTextToSpeech.setChecked(WebWeaverApplication.textToSpeechOn);
		switchTextToSpeech.setOnCheckedChangeListener(this);
		switchTextToSpeech.setVisibility(View.VISIBLE);
		findViewById(R.id.labelTextToSpeech).setVisibility(View.VISIBLE);

		updateContent();

		findViewById(R.id.buttonChangePassword).setOnClickListener(this);
		findViewById(R.id.buttonChangeRegistration).setOnClickListener(this);
		findViewById(R.id.buttonDeleteAccount).setOnClickListener(this);
	}

	private void updateContent()
	{
		// The stored login is shown without its domain part.
		String user = KeyValueStorage.getStringSetting(this, "KEY_USER_LOGIN");
		((TextView) findViewById(R.id.textMyAccess)).setText(Utility.getLoginWithoutDomain(user));
		((TextView) findViewById(R.id.textDisplayname)).setText(KeyValueStorage.getStringSetting(this, "KEY_USER_NAME"));
	}

	@Override
	protected void onDestroy()
	{
		// Sent on every destroy, whether or not the language changed, so other screens can refresh
		// their texts.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("language-changed"));
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_courselets, menu);
		setToolbarTitleKey("MENU_SETTINGS");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void updateTranslations()
	{
		super.updateTranslations();

		translateTextView(R.id.textLanguageLabel, "settings_language_label");
		translateTextView(R.id.labelMyAccess, "settings_my_access");
		translateTextView(R.id.labelDisplayname, "tutor_display_name");
		translateTextView(R.id.buttonChangePassword, "settings_change_password");
		translateTextView(R.id.buttonChangeRegistration, "settings_change_registration");
		translateTextView(R.id.labelPersonalDevice, "settings_personal_device");
		translateTextView(R.id.labelTextToSpeech, "settings_change_text_to_speech");
		translateTextView(R.id.buttonDeleteAccount, "MENU_DELETE_ACCOUNT");
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (buttonView.getId() == R.id.checkboxPersonalDevice) {
			if (isChecked) {
				savedData.setBoolean("ownDevice", true);
			} else {
				savedData.setBoolean("ownDevice", false);
				// Switching "personal device" off also removes the stored standard login.
				savedData.deleteStdLogin();
			}
		} else if(buttonView.getId() == R.id.checkboxTextToSpeech){
			WebWeaverApplication.textToSpeechOn = isChecked;
		}
	}

	public void changePassword()
	{
		// Without a network the fragment is not opened, since the change needs the server; a toast
		// explains why.
		if (!NetworkUtility.checkNetwork(this)) {
			Toast.makeText(this, Translator.getTranslation("network_error"), Toast.LENGTH_SHORT).show();
			return;
		}

		final FragmentChangePassword myFragment = new FragmentChangePassword();
		// Added to the back stack so that onBackPressed can pop it instead of leaving the screen.
		getFragmentManager().beginTransaction().setCustomAnimations(R.animator.slide_in,
			R.animator.slide_out, R.animator.slide_in, R.animator.slide_out).add(R.id.frameContent,
			myFragment, "Units").addToBackStack(null).commit();
	}

	public void changeRegistration()
	{
		if (!NetworkUtility.checkNetwork(this)) {
			Toast.makeText(this, Translator.getTranslation("network_error"), Toast.LENGTH_SHORT).show();
			return;
		}

		fragmentChangeRegistration = new FragmentChangeRegistration();
		getFragmentManager().beginTransaction().setCustomAnimations(R.animator.slide_in,
			R.animator.slide_out, R.animator.slide_in, R.animator.slide_out).add(R.id.frameContent,
			fragmentChangeRegistration, "Units").addToBackStack(null).commit();
	}

	@Override
	public void onBackPressed()
	{
		// Account texts are refreshed first because a registration change may have altered the
		// display name; the keyboard is then hidden.
		updateContent();
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		// An open fragment is popped; with none left, the menu is started and this activity
		// finishes.
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStackImmediate();
		} else {
			overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
			Intent i = new Intent(this, CourseletMenuActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			finish();
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.buttonChangePassword) {
			changePassword();
		} else if (v.getId() == R.id.buttonChangeRegistration) {
			changeRegistration();
		} else if (v.getId() == R.id.buttonDeleteAccount) {
			startActivity(new Intent(this, DeleteAccountActivity.class));
		}
	}

	@Override
	protected IntentFilter getApiIntentFilter()
	{
		// Adds the password and profile actions so their API results reach this activity's
		// handlers.
		IntentFilter filter = super.getApiIntentFilter();
		filter.addAction("ACTION_CHANGE_PASSWORD");
		filter.addAction("ACTION_GET_MY_PROFILE");
		filter.addAction("ACTION_SET_MY_PROFILE");
		return filter;
	}

	@Override
	public void onAnyApiResult(Intent result)
	{
		// The spinner is hidden for every result before the success or failure handling runs.
		hideSpinner();
		super.onAnyApiResult(result);
	}

	@Override
	public void onApiSuccess(Intent result)
	{
		// Both OK and cancelling the confirmation call onBackPressed, which closes the password
		// fragment.
		if ("ACTION_CHANGE_PASSWORD".equals(result.getAction())) {
			new AlertDialog.Builder(this).setMessage(Translator.getTranslation("confirm_change_password"))
				.setPositiveButton(Translator.getTranslation("alert_ok"), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						onBackPressed();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						onBackPressed();
					}
				}).create().show();
		} else if ("ACTION_GET_MY_PROFILE".equals(result.getAction())) {
			// A fetched profile is only passed on if the registration fragment has been created.
			if (fragmentChangeRegistration != null) {
				User user = result.getParcelableExtra("EXTRA_RESPONSE_PARCEL");
				fragmentChangeRegistration.setProfile(user);
			}
		} else if ("ACTION_SET_MY_PROFILE".equals(result.getAction())) {
			// Closes the registration fragment and refreshes account texts, then confirms the
			// change.
			onBackPressed();
			showMessage(null, Translator.getTranslation("confirm_registration_change"));
		}

		super.onApiSuccess(result);
	}

	@Override
	public void onApiFailed(Intent result)
	{
		// Only password and set-profile failures show a message here; a failed profile fetch is
		// handled by super alone.
		if ("ACTION_CHANGE_PASSWORD".equals(result.getAction())) {
			showMessage(Translator.getTranslation("error_title"), Translator.getTranslation("error_change_password"));
		} else if ("ACTION_SET_MY_PROFILE".equals(result.getAction())) {
			showMessage(Translator.getTranslation("error_title"), Translator.getTranslation("error_registration_change"));
		}

		super.onApiFailed(result);
	}
}
