/*
 * Chooses, each time showEula runs, between the agreement-and-updates dialog and a purchase
 * reminder, based on values in the default shared preferences. The full dialog appears until both
 * the current agreement version and the current update trigger version are stored, or when forced.
 * Otherwise a reminder appears at most once per 30 days. Acceptance is read through
 * migrateEulaPrefs, which keeps the accepted version in a static cache shared by every instance.
 * Pressing the main button on the full dialog stores the versions, and the first time it also
 * opens showWelcome. All preference writes go through editors saved with apply.
 */
package au.com.lanvilin.sourdoughapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import au.com.lanvilin.sourdoughapprentice.R;

public class EulaManager
{

	private String eulaPrefix = "eula_";
	private String eulaAcceptVersionKey = "apps_eula_accept_version";
	private String showChangesTriggerVersionKey = "apps_show_changes_trigger_version";
	private String firstAccessKey = "apps_first_access";
    private String lastPromptKey = "apps_last_prompt";
    private String gsgShownKey = "apps_gsg_shown";

	private Activity activity;
	
	/**
	 * -1 means acceptance not yet confirmed in this process; once set, migrateEulaPrefs answers
	 * true without reading preferences, even for new instances.
	 */
	private static int cachedAcceptedVersion = -1;

	private static final BreadUtils.LogMessage eulaLogMessage = new BreadUtils.LogMessage("EULA________001", "{0}");
	
	public EulaManager(Activity activity)
	{
		super();
		this.activity = activity;
	}
	
	@SuppressWarnings("deprecation")
	public void showEula(final boolean forceShow)
	{
		boolean eulaAccepted = false;
		// Null when the package lookup fails; it is only read to build the dialog title.
		final PackageInfo versionInfo = getPackageInfo2(activity);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		eulaAccepted = migrateEulaPrefs(prefs);

		// Parsed from a string resource, so a non-integer resource value throws
		// NumberFormatException here.
		final int triggerVersion = Integer.parseInt(activity.getString(R.string.app_updates_trigger_version_code));
		
		// The -1 default never equals a stored trigger, so changes count as unseen until the
		// accept button writes the exact current trigger.
		boolean changesAccepted = prefs.getInt(showChangesTriggerVersionKey, -1) == triggerVersion;
		boolean gsgShown = prefs.getBoolean(gsgShownKey, false);
		// Final copies let the button listener know which values it still has to store.
		final boolean isEulaAccepted = eulaAccepted;
		final boolean isChangesAccepted = changesAccepted;
		Editor editor = null;
		// The reminder path runs only when both versions are current and the caller did not force
		// the full dialog.
		if (eulaAccepted && changesAccepted && !forceShow){
			long thisTime = System.currentTimeMillis();
			long lastPrompt = prefs.getLong(lastPromptKey, 0);
			// A zero last-prompt means none was ever recorded: no reminder is shown, and the
			// current time is saved below, so the first reminder comes 30 days later.
			if (lastPrompt != 0)
			{
				// remind at most once every 30 days
				if (lastPrompt + 2592000000L < thisTime)
				{
					//prompt user to purchase the full app
					((AlertDialog) new AlertDialog.Builder(activity).setTitle(R.string.dialog_apprentice_buy_reminder_title)
		                    .setMessage(R.string.dialog_apprentice_buy_reminder_message)
		                    .setPositiveButton(R.string.license_check_result_button_pay, new DialogInterface.OnClickListener()
		                    {
		                        @SuppressWarnings("deprecation")
								@Override
		                        public void onClick(DialogInterface dialogInterface, int i)
		                        {
		                        	Intent intent = new Intent(Intent.ACTION_VIEW, 
		                        			Uri.parse("http://market.android.com/details?id=au.com.lanvilin.sourdoughapp"));
		                        	activity.startActivity(intent);
		                        }
		                    })
		                    .setNegativeButton(R.string.license_check_result_button_exit, new DialogInterface.OnClickListener()
		                    {
		                        @Override
		                        public void onClick(DialogInterface dialogInterface, int i)
		                        {
		                        }
		                    }).setCancelable(false).create()).show();
				}
				else
				{
					// Making thisTime equal lastPrompt skips the write below, so the window keeps
					// counting from the last actual reminder instead of restarting.
					thisTime = lastPrompt;
				}
			}
			// Reached with a new time either after a reminder was shown or on the first recording.
			if (thisTime != lastPrompt){
				editor = prefs.edit();
				editor.putLong(lastPromptKey, thisTime);
			}
		}
		else
		{
			
			String title = activity.getString(R.string.app_name) + " v" + versionInfo.versionName;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
					.setTitle(title)
					.setPositiveButton(eulaAccepted ? R.string.ok : R.string.accept, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Stays true only if nothing was put into the editor, in which case
							// apply is skipped.
							boolean disposeEditor = true;
							Editor editor = prefs.edit();
							if (!isEulaAccepted){
								editor.putInt(eulaAcceptVersionKey, Integer.parseInt(activity.getString(R.string.app_eula_trigger_version_code)));
								disposeEditor = false;
							}
							if (!isChangesAccepted)
							{
								editor.putInt(showChangesTriggerVersionKey, triggerVersion);
								disposeEditor = false;
							}
							dialog.dismiss();
							// The welcome dialog opens once; its flag is saved in the same editor
							// as the version keys.
							if (!gsgShown){
								showWelcome();
								editor.putBoolean(gsgShownKey, true);
								disposeEditor = false;
							}
							if (!disposeEditor)
								editor.apply();
						}

					});
			// Only before acceptance is a cancel button offered, and it finishes the activity, so
			// declining the agreement leaves the screen.
			if (!eulaAccepted)
			{
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						activity.finish();
					}
				});
			}
			
			View layout = activity.getLayoutInflater().inflate(R.layout.eula, null);
			builder.setView(layout);
			
			TextView txtUpdates = (TextView) layout.findViewById(R.id.eula_updates_intro);
			txtUpdates.setText(Html.fromHtml(activity.getString(R.string.app_eula_updates_intro)));
			txtUpdates.setClickable(true);
			txtUpdates.setMovementMethod(LinkMovementMethod.getInstance());

			final TextView txtOtherUpdates = (TextView) layout.findViewById(R.id.eula_other_version_info);
			txtOtherUpdates.setClickable(true);
			txtOtherUpdates.setMovementMethod(LinkMovementMethod.getInstance());
			
			TextView txtUpdatesLatest = (TextView) layout.findViewById(R.id.eula_latest_version_info);
			txtUpdatesLatest.setClickable(true);
			txtUpdatesLatest.setMovementMethod(LinkMovementMethod.getInstance());
			txtUpdatesLatest.setText(Html.fromHtml(activity.getString(R.string.app_eula_latest_updates)));

			txtOtherUpdates.setText(Html.fromHtml(activity.getString(R.string.app_eula_updates)));
			final TextView txtAgreement = (TextView) layout.findViewById(R.id.eula_agreement);
			txtAgreement.setText(Html.fromHtml(activity.getString(R.string.app_eula)));
			final TextView txtShowMore = (TextView) layout.findViewById(R.id.eula_show_more);
			
			{
				// Before acceptance only the agreement text shows; after it, the update intro and
				// latest changes show, and show-more reveals the older updates and agreement while
				// hiding itself.
				if (!eulaAccepted){
					txtUpdates.setVisibility(View.GONE);
					txtUpdatesLatest.setVisibility(View.GONE);
					txtShowMore.setVisibility(View.GONE);
					txtOtherUpdates.setVisibility(View.GONE);
					txtAgreement.setVisibility(View.VISIBLE);
				}
				else{
					txtUpdates.setVisibility(View.VISIBLE);
					txtUpdatesLatest.setVisibility(View.VISIBLE);
					txtShowMore.setVisibility(View.VISIBLE);
					txtOtherUpdates.setVisibility(View.GONE);
					txtAgreement.setVisibility(View.GONE);
					txtShowMore.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							txtOtherUpdates.setVisibility(view.VISIBLE);
							txtAgreement.setVisibility(view.VISIBLE);
							view.setVisibility(View.GONE);
						}
					});
				}
			}

			builder.create().show();
		}
		
		// The first access time is recorded on the first call on either path, reusing the reminder
		// editor if one exists so a single apply writes both values.
		long firstAccessDate = Long.valueOf(prefs.getLong(firstAccessKey, 0));
		if (firstAccessDate == 0){
			if (editor == null)
			{
				editor = prefs.edit();
			}
			editor.putLong(firstAccessKey, System.currentTimeMillis());
		}
		if (editor != null)
			editor.apply();
	}

	/**
	 * Logs the failure and returns null instead of throwing when the package lookup fails.
	 */
	static private PackageInfo getPackageInfo2(Context context) {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
        	BreadUtils.AppLog.log(eulaLogMessage, "exception getting package info!");
        	BreadUtils.AppLog.logException(e);
        }
        return pi;
    }

	/**
	 * Checks whether the current EULA version has been accepted, migrating
	 * acceptance stored under older per-version keys.
	 */
	private boolean migrateEulaPrefs(SharedPreferences prefs)
	{
		// A cached value means acceptance was already confirmed or migrated in this process.
		if (cachedAcceptedVersion > -1)
			return true;
		
		boolean ret = false;
		
		int newver = prefs.getInt(eulaAcceptVersionKey, -1);
		int reqver = Integer.parseInt(activity.getString(R.string.app_eula_trigger_version_code));
		if (newver == reqver)
		{
			cachedAcceptedVersion = newver;
			return true;
		}
		
		// Not applied when no old key is found, so a plain mismatch writes nothing.
		Editor editor = prefs.edit();
		boolean modify = false;
		// Scans older keys eula_1 up to eula_(reqver-1); for example with reqver 3 it checks
		// eula_1 and eula_2, and if either exists it is removed and 3 is stored as accepted. With
		// reqver 1 or less the loop never runs and the result is false.
		for (int i=1; i<reqver; i++){
		  if (prefs.contains(eulaPrefix + i)){
			  editor.remove(eulaPrefix + i);
			  modify = true;
		  }
		}
		if (modify)
		{
			editor.putInt(eulaAcceptVersionKey, reqver);
            editor.apply();
			ret = true;
			cachedAcceptedVersion = reqver;
		}
		return ret;
	}

	@SuppressWarnings("deprecation")
	public void showWelcome()
	{
		// The empty listener leaves closing to the dialog's default button handling.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(R.string.welcome_title)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		View layout = activity.getLayoutInflater().inflate(R.layout.welcome, null);
		builder.setView(layout);
		
		// Links in the HTML text work only because a link movement method is set on the view.
		TextView welcome = (TextView) layout.findViewById(R.id.welcome_text);
        welcome.setClickable(true);
        welcome.setMovementMethod(LinkMovementMethod.getInstance());
        welcome.setLinksClickable(true);
        welcome.setText(Html.fromHtml(activity.getString(R.string.welcome_text)));
		
		builder.create().show();
	}

}
