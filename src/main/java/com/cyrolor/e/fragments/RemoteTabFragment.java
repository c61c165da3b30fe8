/*
 * Shows one remote-control page as a grid of command buttons. fillLayout reads the page's stored
 * preferences off the main thread. It resolves each one's linked record, builds a broadcast Intent
 * through RemoteReceiver.getIntent plus extras, and wraps it in a ButtonModel. onPostExecute then
 * starts contact icon downloads, builds a ButtonAdapter and lays out the grid through refresh.
 * addAction appends or replaces buttons and saves them through FirebaseHelper, uploading a contact
 * icon first when there is one. The buttons list, the adapter and the isEditable and isDark flags
 * are shared by these paths, and both the list and the adapter stay null until the load finishes.
 */
package com.cyrolor.e.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.activities.MainActivity;
import com.cyrolor.e.adapters.ButtonAdapter;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.helpers.BitmapHelper;
import com.cyrolor.e.helpers.FirebaseHelper;
import com.cyrolor.e.helpers.ImageHelper;
import com.cyrolor.e.helpers.NoScrollGridLayoutManager;
import com.cyrolor.e.helpers.databaseHelper.AppDatabase;
import com.cyrolor.e.helpers.databaseHelper.Converters;
import com.cyrolor.e.models.ButtonModel;
import com.cyrolor.e.models.firebaseModels.AlexaTextEntity;
import com.cyrolor.e.models.firebaseModels.AppEntity;
import com.cyrolor.e.models.firebaseModels.ContactEntity;
import com.cyrolor.e.models.firebaseModels.HarmonyActivityEntity;
import com.cyrolor.e.models.firebaseModels.IftttEntity;
import com.cyrolor.e.models.firebaseModels.PreferenceModel;
import com.cyrolor.e.models.firebaseModels.RemoteData;
import com.cyrolor.e.models.firebaseModels.RemoteDataValue;
import com.cyrolor.e.receivers.RemoteReceiver;
import com.cyrolor.e.utils.ButtonUtil;
import com.cyrolor.e.utils.StorageUtil;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class RemoteTabFragment extends Fragment {
    /**
     * Bundle key for the page index; newInstance writes it, and onCreateView and addAction read it
     * with -1 as the fallback.
     */
    private static final String KEY_POSITION = "position";
    @Inject
    AppDatabase appDatabase;
    /**
     * Null until the background load completes; its size then drives the helper messages and the
     * number given to appended buttons.
     */
    private ArrayList<ButtonModel> buttons;
    private RecyclerView buttonsRecyclerView;
    private ButtonAdapter buttonsAdapter;
    /**
     * Edit mode, copied from the parent RemoteFragment in onCreateView and changed later through
     * setIsEditable.
     */
    private boolean isEditable = false;
    private MainActivity activity;
    /**
     * Only stored and returned by setReplace and getReplace; addAction takes its own replace
     * argument instead.
     */
    private boolean replace = false;
    /**
     * Colour theme flag: true gives white helper text and arrow tint, false gives primaryText.
     */
    private boolean isDark = true;
    ImageView plusInfoImageView;
    TextView plusInfoTextView;
    ImageView lockInfoImageView;
    TextView lockInfoTextView;
    /**
     * Font size read from persistence in onCreateView and handed to the adapter.
     */
    int textSize;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be MainActivity; this reference is also used for
        // resources, colours and the adapter.
        activity = (MainActivity) getActivity();
        ((Tecla) activity.getApplication()).getAppComponent().inject(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.remote_tab_container, container, false);
        RemoteFragment remote = activity.getRemoteFragment();
        isEditable = remote.isEditMode();
        textSize = Tecla.persistence.getFontSize();
        // -1 when no position was supplied; that value never equals 0, so such a page never falls
        // back to the default buttons.
        final int mTabNumber = getArguments().getInt(KEY_POSITION,-1);
        plusInfoImageView = rootView.findViewById(R.id.arrow_up);
        lockInfoImageView = rootView.findViewById(R.id.arrow_down);
        lockInfoTextView =  rootView.findViewById(R.id.tap_lock_info_textview);
        plusInfoTextView =  rootView.findViewById(R.id.add_command_info_textview);
        buttonsRecyclerView = rootView.findViewById(R.id.buttons_recycler_view);
        // Starts the asynchronous load; the view is returned before any buttons exist, so the grid
        // and helper messages are set only when the load finishes.
        fillLayout(mTabNumber);
        return rootView;
    }


    /**
     * Loads the page's buttons on AsyncTask's thread pool and finishes on the main thread.
     * doInBackground touches only the database, persistence and the package manager, never views.
     */
    private void fillLayout(final int mTabNumber){
        AsyncTask<Void, Void, ArrayList<ButtonModel>> getFromDatabase = new AsyncTask<Void, Void, ArrayList<ButtonModel>>() {

            @Override
            protected ArrayList<ButtonModel> doInBackground(Void... params) {
                ArrayList<ButtonModel> buttons = new ArrayList<>();
                // Each stored row for this page yields at most one button.
                List<PreferenceModel> preferences = appDatabase.preferenceDao().getPreferencesByTabNumber(mTabNumber);
                for (PreferenceModel preference : preferences) {
                    boolean isAndroid = preference.isAndroid();
                    // The converted command value is used here only for its id; the switch below
                    // replaces it with the full record from the matching DAO.
                    RemoteData remoteData = Converters.preferenceToRemoteData(preference);
                    // Rows with no value or no type skip the lookup; a row with a type but no
                    // value can still yield a button whose intent has no extras.
                    if (remoteData.getCommandDataValue() != null && remoteData.getCommandType() != null){
                        switch (remoteData.getCommandType().getCommandIdentifier()) {
                            case CALL_CONTACT:
                            case MESSAGE_CONTACT:
                            case SEND_EMAIL:
                                // Call, message and e-mail commands share one contact record
                                // lookup.
                                ContactEntity contact = appDatabase.contactEntityDao().getById(remoteData.getCommandDataValue().getId());
                                remoteData.setCommandDataValue(contact);
                                break;
                            case HARMONY_ACTIVITY:
                                HarmonyActivityEntity harmony = appDatabase.harmonyActivityEntityDao().getById(remoteData.getCommandDataValue().getId());
                                // A stored record with no action name defaults to "start" before
                                // the name is turned into a HarmonyAction.
                                if (harmony.getActionName() == null) {
                                    harmony.setActionName("start");
                                }
                                harmony.setAction(HarmonyActivityEntity.HarmonyAction.fromString(harmony.getActionName()));
                                remoteData.setCommandDataValue(harmony);
                                break;
                            case LAUNCH_APP:
                                AppEntity appEntity = appDatabase.appEntityDao().getById(remoteData.getCommandDataValue().getId());
                                remoteData.setCommandDataValue(appEntity);
                                break;
                            case ALEXATEXT:
                                AlexaTextEntity alexaTextEntity = appDatabase.alexaTextDao().getById(remoteData.getCommandDataValue().getId());
                                remoteData.setCommandDataValue(alexaTextEntity);
                                break;
                            case IFTTT:
                                IftttEntity iftttEntity = appDatabase.iftttEntityDao().getById(remoteData.getCommandDataValue().getId());
                                remoteData.setCommandDataValue(iftttEntity);
                                break;
                        }
                    }

                    if (remoteData.getCommandType() != null){
                        // Command types that map to an empty action string produce no button at
                        // all.
                        String action = ButtonUtil.getActionForButton(remoteData.getCommandType().getCommandIdentifier());
                        if(!action.isEmpty()) {
                            Intent intent = RemoteReceiver.getIntent(action);

                            if (remoteData.getCommandDataValue() != null){
                                RemoteDataValue remoteDataValue = remoteData.getCommandDataValue();
                                if (remoteDataValue instanceof AppEntity) {
                                    AppEntity app = (AppEntity) remoteDataValue;
                                    // The app's own deviceType, when present, overrides the
                                    // preference's flag. For example, "Android" lowercases to
                                    // "android" and gives true, any other value gives false, and
                                    // null keeps the preference value.
                                    isAndroid = app.getDeviceType()!=null ? app.getDeviceType().toLowerCase().equals("android") : isAndroid;
                                    intent.putExtra("com.cyrolor.e.receiver.EXTRA_PACKAGE_IS_ANDROID", isAndroid);
                                    // Only Android apps get a package name extra. An installed
                                    // package with a launch intent supplies its packageName;
                                    // otherwise the stored URL string is passed as it is.
                                    if(isAndroid) {
                                        ApplicationInfo appInfo = checkForAppLaunch(app.getUrl());
                                        if (appInfo != null) {
                                            intent.putExtra("com.cyrolor.e.receiver.EXTRA_PACKAGE_NAME", appInfo.packageName);
                                        } else {
                                            intent.putExtra("com.cyrolor.e.receiver.EXTRA_PACKAGE_NAME", app.getUrl());
                                        }
                                    }
                                }
                                else if (remoteDataValue instanceof ContactEntity) {
                                    ContactEntity contactEntity = (ContactEntity) remoteDataValue;
                                    // Contact records use the preference's own Android flag,
                                    // unchanged.
                                    intent.putExtra("com.cyrolor.e.receiver.EXTRA_PACKAGE_IS_ANDROID", isAndroid);
                                    // contact details are only added for call, message and e-mail commands
                                    boolean isContactCommand = true;
                                    switch (remoteData.getCommandType().getCommandIdentifier()) {
                                        case CALL_CONTACT:
                                            break;
                                        case SEND_EMAIL:
                                            intent.putExtra("com.cyrolor.e.receiver.EXTRA_EMAIL_ADDRESS", contactEntity.getEmail());
                                            // falls through: e-mails also carry message content and subject
                                        case MESSAGE_CONTACT:
                                            intent.putExtra("com.cyrolor.e.receiver.EXTRA_MESSAGE_CONTENT", contactEntity.getMessage());
                                            intent.putExtra("com.cyrolor.e.receiver.EXTRA_MESSAGE_SUBJECT", contactEntity.getSubject());
                                            break;
                                        default:
                                            // Any other command type that points at a contact
                                            // record gets only the Android flag.
                                            isContactCommand = false;
                                            break;
                                    }
                                    if (isContactCommand) {
                                        // Phone number, names and image URL go on all three
                                        // contact commands; downloadIcons later reads this image
                                        // URL extra.
                                        intent.putExtra("com.cyrolor.e.receiver.EXTRA_PHONE_NUMBER", contactEntity.getPhoneNumber());
                                        intent.putExtra("com.cyrolor.e.receiver.EXTRA_CONTACT_FIRST_NAME", contactEntity.getGivenName());
                                        intent.putExtra("com.cyrolor.e.receiver.EXTRA_CONTACT_LAST_NAME", contactEntity.getFamilyName());
                                        intent.putExtra("com.cyrolor.e.receiver.EXTRA_CONTACT_IMAGE_URL", contactEntity.getImageUrl());
                                    }
                                }
                                else if (remoteDataValue instanceof AlexaTextEntity) {
                                    intent.putExtra("com.cyrolor.e.receiver.EXTRA_ALEXA_TEXT", ((AlexaTextEntity) remoteDataValue).getText());
                                } else if (remoteDataValue instanceof HarmonyActivityEntity) {
                                    HarmonyActivityEntity activityEntity = (HarmonyActivityEntity) remoteDataValue;
                                    intent.putExtra("com.cyrolor.e.receiver.EXTRA_HARMONY_HUB_ID", activityEntity.getHubId());
                                    intent.putExtra("com.cyrolor.e.receiver.EXTRA_HARMONY_ACTIVITY_ID", activityEntity.getActivityId());
                                    // The action enum is sent in its toString form.
                                    intent.putExtra("com.cyrolor.e.receiver.EXTRA_HARMONY_ACTION", activityEntity.getAction().toString());
                                } else if (remoteDataValue instanceof IftttEntity) {
                                    IftttEntity iftttEntity = (IftttEntity) remoteDataValue;
                                    // The preference id is sent here, not the id of the linked
                                    // record.
                                    intent.putExtra("com.cyrolor.e.receiver.EXTRA_IFTTT_PREFERENCE", remoteData.getId());
                                    intent.putExtra("com.cyrolor.e.receiver.EXTRA_IFTTT_ACTION", iftttEntity.getName());
                                    intent.putExtra("com.cyrolor.e.receiver.EXTRA_IFTTT_SHOW_DIALOG", iftttEntity.isShowAgain());
                                }
                            }

                            // Buttons are added in the order the DAO returns the rows.
                            ButtonModel btn = constructButtonModel(remoteData, intent);
                            buttons.add(btn);
                        }
                    }
                }

                // An empty first page (index 0) falls back to the stored default buttons; other
                // empty pages stay empty.
                if (buttons.size()==0 && mTabNumber == 0) {
                    buttons = Tecla.persistence.getDefaultButtons();
                }
                return buttons;
            }

            @Override
            protected void onPostExecute(ArrayList<ButtonModel> dbButtons) {
                super.onPostExecute(buttons);
                // From here on the field holds the loaded list, which later calls read and grow.
                buttons = dbButtons;
            downloadIcons(buttons);
            // The adapter is built with the flags as they are now; later changes reach it through
            // setIsEditable and setIsDark.
            buttonsAdapter = new ButtonAdapter(activity, buttons, isDark, isEditable, textSize, mTabNumber);
                        // refresh attaches the new adapter with a span count for the current
                        // orientation.
                        refresh();
            updateHelperMessages();
            }
        };
        // THREAD_POOL_EXECUTOR lets several pages load in parallel instead of queuing on
        // AsyncTask's serial executor.
        getFromDatabase.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Gives each button that has a contact image URL a local icon. The file name is guessed from
     * the URL, so a URL ending in /abc.png gives abc.png. A file already in storage is used at
     * once; a missing one is fetched through ImageHelper, saved, and passed to the adapter by
     * position. Buttons without the extra keep their image.
     */
    private void downloadIcons(ArrayList<ButtonModel> buttons)
    {
        // check if already downloaded if not download a icon
        for (final ButtonModel button : buttons) {
            // The index is captured now so the download callback can tell the adapter which row to
            // update.
            final int position = buttons.indexOf(button);
            String iconUrl = button.getIntent().getStringExtra("com.cyrolor.e.receiver.EXTRA_CONTACT_IMAGE_URL");
            if (iconUrl != null && !iconUrl.isEmpty()) {
                final String iconName = URLUtil.guessFileName(iconUrl, null, null);
                StorageUtil storageUtil = new StorageUtil(activity.getApplicationContext());
                boolean iconExists = storageUtil.existFile(iconName);
                if (iconExists){
                    button.setImage(iconName);
                }
                else {
                    ImageHelper imageHelper = ImageHelper.getInstance();
                    imageHelper.setDownloadCallBack(new ImageHelper.OnDownloadCallBack() {
                        @Override
                        public void onFinish(byte[] imageArray) {
                            boolean isSaved = new StorageUtil(activity.getApplicationContext()).saveFile(iconName, imageArray);
                            // Only a successful save changes the button's image and the adapter; a
                            // failed save or download leaves the previous image.
                            if (isSaved){
                                button.setImage(iconName);
                                buttonsAdapter.updateButtonIcon(iconName, position);
                            }
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
                    imageHelper.getContactIcon(iconUrl);
                }

            }
        }
    }

    /**
     * Copies the display and identity fields of the stored command onto a ButtonModel built around
     * the prepared Intent.
     */
    private ButtonModel constructButtonModel(RemoteData remoteData, Intent intent){
        ButtonModel btn = new ButtonModel(intent);
        btn.setCommandDataValue(remoteData.getCommandDataValue());
        btn.setName(remoteData.getName());
        btn.setId(remoteData.getId());
        btn.setCommandType(remoteData.getCommandType());
        btn.setImage(remoteData.getImage());
        btn.setNumber(remoteData.getNumber());
        btn.setTabNumber(remoteData.getTabNumber());
        btn.setUserEmail(remoteData.getUserEmail());
        return btn;
    }


    /**
     * Returns the installed application whose package name equals the given string and which has a
     * launch intent, or null if none matches. A match without a launch intent is skipped and the
     * scan goes on.
     */
    private ApplicationInfo checkForAppLaunch(String packageName) {
        PackageManager packageManager = Tecla.getInstance().getPackageManager();
        // Every call lists all installed applications.
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        ApplicationInfo appInfo = null;
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(packageName)) {
                try {
                    Intent intent = packageManager.getLaunchIntentForPackage(packageInfo.packageName);
                    if (intent == null) {
                        continue;
                    }
                    appInfo = packageInfo;
                    break;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return appInfo;
    }

    /**
     * In replace mode the button goes to the adapter. Otherwise it is appended with this page's
     * index and the next number, so a page with 3 buttons gives number 3. Contact commands then go
     * through uploadContactEntity, all others are saved at once, and the grid and helper messages
     * are refreshed. The load must have finished, since the list and the adapter are used.
     */
    public void addAction(ButtonModel button, boolean replace) {
        if (replace)
        {
            buttonsAdapter.replaceButton(button);
        }
        else
        {
            ButtonUtil.getRemoteInfoFromButton(button);
            button.setTabNumber(getArguments().getInt(KEY_POSITION,-1));
            button.setNumber(buttons.size());
            buttons.add(button);
        }
        // Dispatches on the receiver action string; only the three contact actions upload an icon
        // before saving.
        switch (button.getAction()) {
            case "com.cyrolor.e.receiver.ACTION_CALL_CONTACT":
            case "com.cyrolor.e.receiver.ACTION_MESSAGE_CONTACT":
            case "com.cyrolor.e.receiver.ACTION_EMAIL_CONTACT":
                uploadContactEntity(button);
                break;
            default:
                FirebaseHelper.getInstance().saveButtonToFirebase(button);
                break;
        }

        buttonsAdapter.notifyAdapterDataSetChanged();
        updateHelperMessages();
    }

    /**
     * Has the adapter turn off its Ifttt dialog setting, then redraws the grid and helper
     * messages.
     */
    public void setIftttNotShowDialog() {
        buttonsAdapter.setIftttNotShowDialog();
        buttonsAdapter.notifyAdapterDataSetChanged();
        updateHelperMessages();
    }

    /**
     * Uploads the contact's icon bytes, when the image can be read, before saving the button. On
     * success the local file is renamed to the name guessed from the returned URL, and the URL
     * goes into the intent's image extra. A null URI or an error still saves the button, and with
     * no bytes it is saved at once, so each path ends in a single save.
     */
    private void uploadContactEntity(final ButtonModel button) {
        final RemoteData remoteData = ButtonUtil.getRemoteInfoFromButton(button);
        RemoteDataValue remoteDataValue = remoteData.getCommandDataValue();
        byte[] byteArray = new BitmapHelper(activity.getApplicationContext()).getByteArray(remoteData.getImage());
        if (byteArray!=null) {
            ImageHelper imageHelper = ImageHelper.getInstance();
            imageHelper.setUploadCallBack(new ImageHelper.OnUploadCallBack() {
                @Override
                public void onFinish(Uri imageUri) {
                    if (imageUri != null){
                        String imageUrl = imageUri.toString();
                        final String newIconName = URLUtil.guessFileName(imageUrl, null, null);
                        String oldIconName = remoteData.getImage();
                        // The button's image name changes only if the rename succeeds; the intent
                        // extra is updated either way.
                        boolean isRenamed = new StorageUtil(activity.getApplicationContext()).renameFile(oldIconName, newIconName);
                        if (isRenamed){
                            button.setImage(newIconName);
                        }

                        Intent intent = button.getIntent();
                        intent.putExtra("com.cyrolor.e.receiver.EXTRA_CONTACT_IMAGE_URL", imageUrl);
                        button.setIntent(intent);
                    }
                    FirebaseHelper.getInstance().saveButtonToFirebase(button);
                }

                @Override
                public void onError(Exception e) {
                    FirebaseHelper.getInstance().saveButtonToFirebase(button);
                }
            });
            // Reached only through the contact actions, so the value is cast to ContactEntity.
            imageHelper.insertContactIcon((ContactEntity)remoteDataValue, byteArray);
        }
        else {
            FirebaseHelper.getInstance().saveButtonToFirebase(button);
        }
    }


    /**
     * With fewer than two buttons it shows the add hint in edit mode and the lock hint otherwise;
     * with two or more it hides both. The add arrow is pushed below the existing rows. In portrait
     * each button is one row, so 1 button gives a top margin of 2 × PORTRAIT. In landscape there
     * are two per row, so 0 or 1 button both give 1 × LANDSCAPE. The buttons list must be loaded.
     */
    public void updateHelperMessages(){
        if (isDark) {
            lockInfoTextView.setTextColor(ContextCompat.getColor(activity, R.color.white));
            lockInfoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
        else {
            lockInfoTextView.setTextColor(ContextCompat.getColor(activity, R.color.primaryText));
            lockInfoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.primaryText), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }

        if (buttons.size() < 2) {
            if (isEditable) {
                plusInfoImageView.setVisibility(View.VISIBLE);
                plusInfoTextView.setVisibility(View.VISIBLE);
                lockInfoImageView.setVisibility(View.INVISIBLE);
                lockInfoTextView.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) plusInfoImageView.getLayoutParams();
                if (Tecla.isPortrait()) {
                    lp.setMargins(0, (buttons.size() + 1) * Tecla.ButtonHeight.PORTRAIT, 0, 0);
                }
                else {
                    lp.setMargins(0, ((buttons.size() / 2) + 1) * Tecla.ButtonHeight.LANDSCAPE, 0, 0);
                }
                plusInfoImageView.setLayoutParams(lp);
            }
            else {
                plusInfoImageView.setVisibility(View.INVISIBLE);
                plusInfoTextView.setVisibility(View.INVISIBLE);
                lockInfoImageView.setVisibility(View.VISIBLE);
                lockInfoTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            plusInfoImageView.setVisibility(View.INVISIBLE);
            plusInfoTextView.setVisibility(View.INVISIBLE);
            lockInfoImageView.setVisibility(View.INVISIBLE);
            lockInfoTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * One column in portrait and two in landscape. Any other orientation keeps one. The recycler
     * view is only rebuilt while the fragment is attached, its view exists and its buttons have
     * loaded.
     */
    public void refresh() {
        int spanCount = 1;

        if (activity != null)
        {
            int orientation = activity.getResources().getConfiguration().orientation;
            if(orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                spanCount = 1;
            }
            else if(orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                spanCount = 2;
            }
        }
        if (isAdded() && buttonsRecyclerView != null && buttons != null){
            // A new manager is made on each refresh so the span count follows the current
            // orientation.
            NoScrollGridLayoutManager gridLayoutManager = new NoScrollGridLayoutManager(getContext(), spanCount, buttonsRecyclerView);
            buttonsRecyclerView.setLayoutManager(gridLayoutManager);
            buttonsRecyclerView.setAdapter(buttonsAdapter);
            updateHelperMessages();
        }
    }

    /**
     * The page index goes into the arguments, which the fragment keeps when it is recreated.
     */
    public static RemoteTabFragment newInstance(int position) {
        RemoteTabFragment f = new RemoteTabFragment();
        Bundle b = new Bundle();
        b.putInt(KEY_POSITION, position);
        f.setArguments(b);
        return f;
    }

    /**
     * Titles are 1-based: position 0 formats R.string.page with 1.
     */
    public static String getTitle(Context context, int position) {
        return String.format(context.getString(R.string.page), (position + 1));
    }

    /**
     * Also reapplies the current theme, which redraws the helper messages when the views and
     * buttons exist.
     */
    public void setIsEditable(boolean isEditable) {
        this.isEditable = isEditable;
        this.setIsDark(isDark);
        if (buttonsAdapter != null) {
            buttonsAdapter.setIsEditable(isEditable);
        }
        // This extra redraw runs only for an empty page.
        if (buttons != null && buttons.size() == 0 && plusInfoImageView != null && plusInfoTextView != null && lockInfoImageView != null && lockInfoTextView != null){
            updateHelperMessages();
        }
    }

    /**
     * The null checks let this run before onCreateView or before the load has finished.
     */
    public void setIsDark(boolean isDark)
    {
        this.isDark = isDark;
        if (buttonsAdapter != null)
        {
            buttonsAdapter.setIsDark(isDark);
        }
        if (buttons != null && plusInfoImageView != null && plusInfoTextView != null && lockInfoImageView != null && lockInfoTextView != null){
            updateHelperMessages();
        }
    }

    public ButtonAdapter getButtonsAdapter() {
        return buttonsAdapter;
    }

    /**
     * Maps a ContactsContract phone type to a bracketed label, so TYPE_MOBILE gives "(Mobile)";
     * any other type gives null.
     */
    private String takePhoneType(int type) {
        String result = null;
        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                result = "(Home)";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                result = "(Mobile)";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                result = "(Work)";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                result = "(Work Fax)";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                result = "(Home Fax)";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                result = "(Pager)";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                result = "(Other)";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                result = "(Main)";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                result = "(Custom)";
                break;
        }
        return result;
    }

    /**
     * Forwards to the adapter, which is null until the load finishes.
     */
    public void setToolbarMode(boolean isToolbarMode, boolean isSortMode)
    {
        buttonsAdapter.setToolbarMode(isToolbarMode, isSortMode);
    }

    public void resetClickedPosition()
    {
        // Like setToolbarMode, needs the adapter that the load creates.
        buttonsAdapter.resetClickedPosition();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void setReplace(boolean isReplace) {
        replace = isReplace;
    }

    public boolean getReplace(){
        return replace;
    }

    public RecyclerView getButtonsRecyclerView() {
        return buttonsRecyclerView;
    }
}
